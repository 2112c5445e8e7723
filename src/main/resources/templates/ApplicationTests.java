/*
 * Template for a generated test that checks only that the Spring context loads.
 */
package {{groupId}};

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class ApplicationTests {

    @Test
    void contextLoads() {
    }
}
