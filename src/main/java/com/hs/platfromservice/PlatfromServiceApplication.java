/*
 * Starts the Spring Boot application and registers every MyBatis mapper interface in the
 * repository package, so services can inject them.
 */
package com.hs.platfromservice;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
@MapperScan("com.hs.platfromservice.repository")
public class PlatfromServiceApplication {

    public static void main(String[] args) {
        SpringApplication.run(PlatfromServiceApplication.class, args);
    }
}
