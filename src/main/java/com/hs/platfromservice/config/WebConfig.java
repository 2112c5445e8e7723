/*
 * Registers one HTTP interceptor for every request path, in web runs only. Because the class
 * extends WebMvcConfigurationSupport, Spring Boot's own MVC auto-configuration backs off, so MVC
 * defaults come only from that base class and these overrides.
 */
package com.hs.platfromservice.config;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurationSupport;

/**
 * @Desc handler拦截器
 */
@Configuration
@ConditionalOnWebApplication // ProjectStructureGeneratorService.main starts the context without a web server
public class WebConfig extends WebMvcConfigurationSupport {

    @Bean
    public HandlerInterceptor getMyInterceptor() {
        return new MyHttpInterceptor();
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Calling the bean method goes through the configuration proxy, so the registered
        // interceptor is the same singleton bean.
        registry.addInterceptor(getMyInterceptor()).addPathPatterns("/**");
        super.addInterceptors(registry);
    }
}
