/*
 * Base class for the integration tests. It starts the whole Spring Boot application on a random
 * port and hands subclasses the injected JDBC and Redis templates, a TestRestTemplate and the
 * member service. It also gives them helpers for logging in, checking VIP status, counting rows
 * and polling background work. The static block starts StandInServer, and the annotation's
 * standin.address property points the application at it. Tests never reset data between
 * themselves, so each one builds its own devices, codes and numbers with unique and mobile to stay
 * clear of rows left by the others.
 */
package cn.gallatec.ott;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.gallatec.ott.enums.DeviceTypeEnum;
import cn.gallatec.ott.result.ApiResult;
import cn.gallatec.ott.service.MemberService;
import cn.gallatec.ott.vo.AuthVO;
import cn.gallatec.ott.vo.MemberLoginReq;
import cn.gallatec.ott.vo.MemberLoginResp;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

import standin.StandInServer;

/**
 * The program as it starts, against MariaDB, Redis and the stand-in for the outside servers,
 * which runs in the tests' own process on a port of its own.
 * The tables are emptied once, before the first test.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "standin.address=" + IntegrationTest.STAND_IN_ADDRESS)
public abstract class IntegrationTest {

    static final int STAND_IN_PORT = 18091;
    static final String STAND_IN_ADDRESS = "127.0.0.1:" + STAND_IN_PORT;

    /**
     * The field is static, so it is shared by every subclass and every test instance in the JVM.
     * JUnit builds a new instance for each test, so an instance field would let the clearing run
     * before every test.
     */
    private static boolean cleared;

    static {
        // This runs when the class is initialised, which happens before the first test instance
        // exists. StandInServer is therefore already listening when Spring builds the context.
        StandInServer.start(STAND_IN_PORT);
    }

    @Autowired
    protected TestRestTemplate rest;

    @Autowired
    protected JdbcTemplate jdbc;

    @Autowired
    protected RedisTemplate redisTemplate;

    @Autowired
    protected MemberService memberService;

    @BeforeEach
    void clearOnce() {
        if (!cleared) {
            // Deletes the rows of each table that 'show tables' lists for the connected database.
            // The START_IMG key is also removed from Redis.
            jdbc.queryForList("show tables", String.class).forEach(table -> jdbc.execute("delete from " + table));
            redisTemplate.delete("START_IMG");
            // The flag is set only after both deletes return. If a delete throws, the next test
            // tries the clearing again.
            cleared = true;
        }
    }

    protected static MemberLoginReq loginReq(String channel, String deviceCode) {
        MemberLoginReq req = new MemberLoginReq();
        req.setChannel(channel);
        req.setDeviceCode(deviceCode);
        req.setDeviceType(DeviceTypeEnum.TV);
        return req;
    }

    /**
     * Calls the service directly rather than over HTTP. The test fails unless the result code is
     * 200.
     */
    protected MemberLoginResp login(MemberLoginReq req) {
        ApiResult result = memberService.loginOrRegister(req);
        assertEquals(200, result.getCode());
        return (MemberLoginResp) result.getData();
    }

    /** A visitor registered by a new device. */
    protected String uid() {
        // Uses a fresh device code on channel 1141, so every call registers a new member.
        return login(loginReq("1141", unique("dev"))).getMember().getUid();
    }

    protected boolean vip(String uid) {
        // Calls auth with a null second argument. The member counts as VIP only when the AuthVO's
        // type is the string "1".
        return "1".equals(((AuthVO) memberService.auth(uid, null).getData()).getType());
    }

    protected int count(String sql, Object... args) {
        return jdbc.queryForObject(sql, Integer.class, args);
    }

    protected static String unique(String prefix) {
        // Appends System.nanoTime, so calls made one after another in a run give different values.
        return prefix + System.nanoTime();
    }

    protected static String mobile() {
        // Builds "13" followed by the last nine digits of nanoTime, zero-padded to eleven
        // characters. For example, 5123456789012 % 1000000000 is 456789012, which gives
        // "13456789012".
        return "13" + String.format("%09d", System.nanoTime() % 1000000000L);
    }

    /** Waits up to 5 s for what the executor does in the background. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition, then sleeps 100 ms, for at most 50 rounds. On timeout it returns
        // without failing, so callers assert the condition again afterwards.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }
}
