/*
 * Template configuration that gives a generated service a Druid connection pool as its DataSource.
 */
package {{groupId}}.conf;

import com.alibaba.druid.pool.DruidDataSource;
import javax.sql.DataSource;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Druid connection pool, set from spring.datasource.
 */
@Configuration
public class DruidConfiguration {

    /**
     * Spring Boot binds the spring.datasource.* properties, e.g. url or username, onto the
     * returned pool's setters after it is constructed.
     */
    @Bean
    @ConfigurationProperties(prefix = "spring.datasource")
    public DataSource dataSource() {
        return new DruidDataSource();
    }
}
