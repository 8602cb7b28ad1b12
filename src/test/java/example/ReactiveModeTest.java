/*
 * Runs the example app as WebFlux on a random port and checks its JSON error bodies through
 * WebTestClient. Handled failures are expected with HTTP 200 and a code and message in the body,
 * while an unmatched URL stays 404. The tests expect the Chinese text under an empty language and
 * the English text under en.
 */
package example;

import static org.hamcrest.Matchers.containsString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.reactive.server.WebTestClient;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = WebEnvironment.RANDOM_PORT,
        properties = "spring.main.web-application-type=reactive")
public class ReactiveModeTest {
    @Autowired
    private WebTestClient client;

    /**
     * Always sends Accept-Language, even when empty. Because every call expects status 200, this
     * helper suits only handled failures, not /nope.
     */
    private WebTestClient.BodyContentSpec get(String path, String language) {
        return client.get().uri(path).header(HttpHeaders.ACCEPT_LANGUAGE, language).exchange()
                .expectStatus().isOk().expectBody();
    }

    @Test
    public void controllerExceptions() {
        get("/business?name=stone", "").jsonPath("$.code").isEqualTo("2001")
                .jsonPath("$.message").isEqualTo("用户stone不存在");
        get("/illegal", "").jsonPath("$.message").isEqualTo("name must not be blank");
        get("/duplicate", "").jsonPath("$.message").isEqualTo("数据已存在,请勿重复提交");
        // Here a validation failure is expected with code -1, and the message must contain both
        // constraint texts.
        client.post().uri("/users").contentType(MediaType.APPLICATION_JSON)
                .syncBody("{\"name\":\"\",\"age\":0}").exchange().expectStatus().isOk().expectBody()
                .jsonPath("$.code").isEqualTo("-1")
                .jsonPath("$.message").value(containsString("name must not be blank"))
                .jsonPath("$.message").value(containsString("age must be at least 1"));
    }

    @Test
    public void unknownRoute() {
        // An unmatched path keeps status 404 and repeats it as a number in both the status and
        // code fields.
        client.get().uri("/nope").exchange().expectStatus().isNotFound().expectBody()
                .jsonPath("$.status").isEqualTo(404).jsonPath("$.code").isEqualTo(404);
    }

    @Test
    public void functionalRouteReachesOtherFluxErrorController() {
        get("/route", "").jsonPath("$.status").isEqualTo(200).jsonPath("$.code").isEqualTo(2002)
                .jsonPath("$.message").isEqualTo("order is locked")
                .jsonPath("$.errors[0].data.orderId").isEqualTo(7);
    }

    @Test
    public void english() {
        get("/business?name=stone", "en").jsonPath("$.message").isEqualTo("User stone does not exist");
        get("/duplicate", "en").jsonPath("$.message").isEqualTo("The record already exists");
    }
}
