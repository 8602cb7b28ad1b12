/*
 * Runs the example app on the default servlet stack over a real port, calling it with
 * TestRestTemplate and reading each body as a Map. Handled failures are expected with HTTP 200 and
 * text codes: 580 for parameter and body problems, -1 for unexpected ones, and the thrown code for
 * BusinessException. An unknown URL keeps 404. Standard output is captured to check the error log
 * line.
 */
package example;

import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import java.util.Collections;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.rule.OutputCapture;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.util.LinkedMultiValueMap;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = WebEnvironment.RANDOM_PORT)
public class ServletModeTest {
    /**
     * Captures System.out for each test, so errorLogCarriesBodyAndClientIp can search it after its
     * request.
     */
    @Rule
    public OutputCapture output = new OutputCapture();
    @Autowired
    private TestRestTemplate rest;

    private Map<?, ?> send(HttpMethod method, String path, HttpHeaders headers, Object body, HttpStatus status) {
        // Bodies bind to a raw Map, so codes compare as JSON strings such as "2001", not as
        // numbers.
        ResponseEntity<Map> response = rest.exchange(path, method, new HttpEntity<>(body, headers), Map.class);
        assertEquals(status, response.getStatusCode());
        return response.getBody();
    }

    private Map<?, ?> get(String path, String language) {
        HttpHeaders headers = new HttpHeaders();
        // null leaves the header out entirely. ServletLocaleResolver then returns null, the
        // message source maps that to ROOT, and the base file gives the Chinese text.
        if (language != null) {
            headers.set(HttpHeaders.ACCEPT_LANGUAGE, language);
        }
        return send(HttpMethod.GET, path, headers, null, HttpStatus.OK);
    }

    private Map<?, ?> postUser(String json) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return send(HttpMethod.POST, "/users", headers, json, HttpStatus.OK);
    }

    private static void assertError(Map<?, ?> body, String code, String message) {
        assertEquals(code, body.get("code"));
        assertEquals(message, body.get("message"));
    }

    @Test
    public void businessExceptions() {
        assertError(get("/business?name=stone", null), "2001", "用户stone不存在");
        Map<?, ?> body = get("/business/data", null);
        assertError(body, "2002", "order is locked");
        // In servlet mode the data map is a top-level field, unlike the reactive functional route,
        // where it sits inside errors[0].
        assertEquals(Collections.singletonMap("orderId", 42), body.get("data"));
    }

    @Test
    public void parameterAndBodyErrors() {
        // A missing parameter keeps Spring's own English exception text even without a language
        // header, while a type mismatch gets the translated text. Both use code 580.
        assertError(get("/number", null), "580", "Required int parameter 'n' is not present");
        assertError(get("/number?n=x", null), "580", "参数类型错误");
        // Truncated JSON fails while the body is parsed, before validation runs.
        assertError(postUser("{"), "580", "缺少必要参数或请求体无法解析");
        String message = (String) postUser("{\"name\":\"\",\"age\":0}").get("message");
        assertThat(message, containsString("name must not be blank"));
        // Only the presence of both texts and a comma between them is checked, not their order.
        assertThat(message, containsString(","));
        assertThat(message, containsString("age must be at least 1"));
    }

    @Test
    public void otherExceptions() {
        assertError(get("/illegal", null), "580", "name must not be blank");
        // The ORA-00001 text maps to its own duplicate message. The non-Oracle duplicate text and
        // the NullPointerException share one generic message, and all three use code -1.
        assertError(get("/duplicate", null), "-1", "数据已存在,请勿重复提交");
        assertError(get("/duplicate?oracle=false", null), "-1", "系统繁忙,请稍后再试");
        assertError(get("/npe", null), "-1", "系统繁忙,请稍后再试");
    }

    @Test
    public void unknownUrl() {
        // Unlike handled failures, an unknown URL keeps its 404 status, and the body carries the
        // code "404".
        assertError(send(HttpMethod.GET, "/nope", new HttpHeaders(), null, HttpStatus.NOT_FOUND), "404", "page not found");
    }

    @Test
    public void oversizedUpload() {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // The override gives the resource a filename, so the form writer sends it as a file part.
        // At 2048 bytes it exceeds the 1KB limit named in the expected message.
        form.add("file", new ByteArrayResource(new byte[2048]) {
            @Override
            public String getFilename() {
                return "big.bin";
            }
        });
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        // The size-limit failure is expected with status 200 and code -1, like other unexpected
        // exceptions.
        assertError(send(HttpMethod.POST, "/upload", headers, form, HttpStatus.OK), "-1", "单个文件限制在1KB以下.");
    }

    @Test
    public void english() {
        assertError(get("/business?name=stone", "en"), "2001", "User stone does not exist");
        // The tests expect en-US to get the English text, which happens when resolution falls from
        // en_US to the en file.
        assertError(get("/number?n=x", "en-US"), "580", "A parameter has the wrong type");
    }

    @Test
    public void errorLogCarriesBodyAndClientIp() {
        postUser("{\"name\":\"\",\"age\":0}");
        assertThat(output.toString(), containsString("/users 调用参数:{\"requestBody\":\"{\\\"name\\\":\\\"\\\",\\\"age\\\":0}\"}  IP:127.0.0.1"));
    }
}
