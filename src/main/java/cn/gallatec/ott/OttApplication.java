/*
 * Boots the Spring application. The repositoryBaseClass setting makes BasicRepositoryImpl the
 * implementation behind every JPA repository interface, which is how declared methods such as
 * find(example, start, size) resolve.
 */
package cn.gallatec.ott;

import cn.gallatec.ott.data.BasicRepositoryImpl;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

@SpringBootApplication
@EnableJpaRepositories(repositoryBaseClass = BasicRepositoryImpl.class)
public class OttApplication {

    public static void main(String[] args) {
        SpringApplication.run(OttApplication.class, args);
    }
}
