/*
 * Declares two shared beans: a RestTemplate that the repo clients autowire, and a fixed thread
 * pool that is shut down when the context closes.
 */
package cn.gallatec.ott.config;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

@Configuration
public class AppConfig {

    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }

    @Bean(destroyMethod = "shutdown")
    public ExecutorService threadPoolAsyncTaskExecutor() {
        // Pool size is twice the processor count, so 4 cores give 8 threads.
        return Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2);
    }
}
