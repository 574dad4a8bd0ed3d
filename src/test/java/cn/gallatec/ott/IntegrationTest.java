package cn.gallatec.ott;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

import standin.StandInServer;

/**
 * The program as it starts, against MariaDB, Redis and the stand-in for the outside servers.
 * The tables are emptied once, before the first test.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class IntegrationTest {

    private static boolean cleared;

    static {
        StandInServer.start(18090);
    }

    @Autowired
    protected TestRestTemplate rest;

    @Autowired
    protected JdbcTemplate jdbc;

    @Autowired
    protected RedisTemplate redisTemplate;

    @BeforeEach
    void clearOnce() {
        if (!cleared) {
            jdbc.queryForList("show tables", String.class).forEach(table -> jdbc.execute("delete from " + table));
            redisTemplate.delete("START_IMG");
            cleared = true;
        }
    }

    protected static String unique(String prefix) {
        return prefix + System.nanoTime();
    }

    protected static String mobile() {
        return "13" + String.format("%09d", System.nanoTime() % 1000000000L);
    }

    /** Waits up to 5 s for what the executor does in the background. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }
}
