/*
 * Template configuration that tunes the embedded Undertow server of a generated service.
 */
package {{groupId}}.conf;

import org.springframework.boot.web.embedded.undertow.UndertowServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Configuration;

/**
 * Undertow web server: direct buffers and worker threads.
 */
@Configuration
public class UndertowConfiguration implements WebServerFactoryCustomizer<UndertowServletWebServerFactory> {

    @Override
    public void customize(UndertowServletWebServerFactory factory) {
        // Direct buffers are allocated outside the Java heap.
        factory.setUseDirectBuffers(true);
        // One I/O thread per available processor.
        factory.setIoThreads(Runtime.getRuntime().availableProcessors());
        // Eight worker threads per processor, e.g. 32 on a 4-core machine.
        factory.setWorkerThreads(Runtime.getRuntime().availableProcessors() * 8);
    }
}
