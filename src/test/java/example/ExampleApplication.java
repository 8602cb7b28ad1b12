/*
 * Host application whose endpoints each trigger one kind of failure, so the two mode tests can
 * check the error bodies produced for each. The same class runs on the servlet stack by default
 * and as WebFlux when a test sets the web application type. In servlet mode the reactive route
 * bean is ignored, because only WebFlux maps RouterFunction beans.
 */
package example;

import java.util.Collections;

import javax.validation.Valid;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;

import live.thearchy.stone.commmon.exception.BusinessException;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;
import reactor.core.publisher.Mono;

/**
 * The host's part: an application that depends on the library and scans none of its packages.
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * A functional route: in reactive mode its errors reach OtherFluxErrorController.
     */
    @Bean
    public RouterFunction<ServerResponse> routes() {
        // The error is emitted through the Mono rather than thrown. Its orderId of 7 differs from
        // the 42 of /business/data, which is how the reactive test can tell this path apart.
        return RouterFunctions.route(RequestPredicates.GET("/route"),
                request -> Mono.error(new BusinessException(2002, "order is locked", Collections.singletonMap("orderId", 7))));
    }

    @GetMapping("/business")
    public String business(@RequestParam(defaultValue = "stone") String name) {
        // This uses the code-only constructor, so name becomes the single lookup argument for code
        // 2001. The tests expect "stone" inside the rendered message in both languages.
        throw new BusinessException(2001, name);
    }

    @GetMapping("/business/data")
    public String businessWithData() {
        // This uses the message constructor, so no lookup happens. The servlet test expects the
        // text and the map back unchanged, with the map under data.
        throw new BusinessException(2002, "order is locked", Collections.singletonMap("orderId", 42));
    }

    /**
     * A missing n and a non-numeric n raise two different binding failures, and ServletModeTest
     * checks both.
     */
    @GetMapping("/number")
    public int number(@RequestParam int n) {
        return n;
    }

    @PostMapping("/users")
    public User createUser(@Valid @RequestBody User user) {
        return user;
    }

    @GetMapping("/illegal")
    public String illegal() {
        throw new IllegalArgumentException("name must not be blank");
    }

    // Stand-ins for the data layer of an Oracle-backed application.
    @GetMapping("/duplicate")
    public String duplicate(@RequestParam(defaultValue = "true") boolean oracle) {
        // With oracle=false the exception text lacks ORA-00001, and the servlet test expects a
        // different message from the Oracle case.
        throw new DuplicateKeyException(oracle ? "ORA-00001: unique constraint (STONE.PK_USER) violated"
                : "Duplicate entry '1' for key 'PRIMARY'");
    }

    @GetMapping("/npe")
    public int npe(@RequestParam(required = false) String name) {
        // Without name this dereferences null, an unexpected failure that the tests expect
        // reported with code -1.
        return name.length();
    }

    /**
     * The servlet test sends a 2048-byte file here and expects a size-limit error instead of a
     * size.
     */
    @PostMapping("/upload")
    public long upload(@RequestParam MultipartFile file) {
        return file.getSize();
    }

    public static class User {
        @NotBlank(message = "name must not be blank")
        public String name;
        @Min(value = 1, message = "age must be at least 1")
        public int age;
    }
}
