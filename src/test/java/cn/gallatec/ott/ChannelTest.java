/*
 * Integration tests for channel listing, the start-screen lookup and its Redis cache, SMS
 * verification codes, the WeChat openid lookup and paged channel search. Each test saves channels
 * with unique codes, calls the app over HTTP or through ChannelService, and then checks the code
 * field, the Redis keys and the database rows. Tests that change shared state, such as the
 * START_IMG key or the SMS domain, put it back themselves.
 */
package cn.gallatec.ott;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.gallatec.ott.entity.Channel;
import cn.gallatec.ott.enums.BaseStatusEnum;
import cn.gallatec.ott.enums.PlatformTypeEnum;
import cn.gallatec.ott.page.OnePage;
import cn.gallatec.ott.repository.ChannelRepository;
import cn.gallatec.ott.service.ChannelService;
import cn.gallatec.ott.util.DateUtil;
import cn.gallatec.ott.util.SmsUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;

import standin.StandInServer;

class ChannelTest extends IntegrationTest {

    @Autowired
    private ChannelRepository channelRepository;

    @Autowired
    private ChannelService channelService;

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    private Channel channel(String code, String name, PlatformTypeEnum platform, BaseStatusEnum status, int sort) {
        Channel channel = new Channel();
        channel.setCode(code);
        channel.setName(name);
        channel.setStartImg("http://img/" + code + ".jpg");
        channel.setPlatformType(platform);
        channel.setStatus(status);
        channel.setSort(sort);
        channel.setPayType(5);
        return channelRepository.save(channel);
    }

    private JSONObject get(String path) {
        return JSON.parseObject(rest.getForObject(path, String.class));
    }

    /**
     * The sort values 2 and 1 are saved in reverse, so ascending order must swap them. The stopped
     * channel and the Android channel must both be left out, and the exact-list check lets nothing
     * else through.
     */
    @Test
    void channelsOfAPlatformAreTheNormalOnesInSortOrder() {
        String second = channel(unique("c"), "second", PlatformTypeEnum.IOS, BaseStatusEnum.NORMAL, 2).getCode();
        String first = channel(unique("c"), "first", PlatformTypeEnum.IOS, BaseStatusEnum.NORMAL, 1).getCode();
        channel(unique("c"), "stopped", PlatformTypeEnum.IOS, BaseStatusEnum.ABNORMAL, 0);
        channel(unique("c"), "other platform", PlatformTypeEnum.ANDROID, BaseStatusEnum.NORMAL, 0);

        JSONObject answer = get("/channel?platformType=IOS");
        List<String> codes = answer.getJSONArray("data").stream()
                .map(c -> ((JSONObject) c).getString("code")).collect(Collectors.toList());
        assertEquals(200, answer.getIntValue("code"));
        assertEquals(Arrays.asList(first, second), codes);

        // Without the platformType parameter the answer is code 400.
        assertEquals(400, get("/channel").getIntValue("code"));
    }

    @Test
    void startScreenRecordsTheFirstLoginOnceAndCachesTheChannels() {
        // Clearing START_IMG forces the first lookup to read the database and then fill the cache,
        // which must expire within 180 seconds.
        redisTemplate.delete("START_IMG");
        String code = channel(unique("s"), "start", PlatformTypeEnum.ANDROID, BaseStatusEnum.NORMAL, 1).getCode();
        String device = unique("dev");

        JSONObject answer = get("/channel/" + code + "/" + device);
        assertEquals(code, answer.getJSONObject("data").getString("code"));
        assertEquals("http://img/" + code + ".jpg", answer.getJSONObject("data").getString("startImg"));
        assertNotNull(redisTemplate.opsForValue().get("START_IMG"));
        assertTrue(redisTemplate.getExpire("START_IMG") <= 180);

        get("/channel/" + code + "/" + device);
        // The same device has now visited twice, so a single first_login row shows the login is
        // recorded once per device, with today's date string and the channel code.
        List<Map<String, Object>> rows = jdbc.queryForList("select * from first_login where device_code = ?", device);
        assertEquals(1, rows.size());
        assertEquals(DateUtil.getDateStr(), rows.get(0).get("day"));
        assertEquals(code, rows.get(0).get("channel_code"));

        assertEquals(400, channelService.getChannel(" ", device).getCode());
    }

    /**
     * A channel that exists only in the cached list is still found, so the lookup reads START_IMG
     * before the database; the key is deleted afterwards.
     */
    @Test
    void startScreenReadsTheCachedListBeforeTheDatabase() {
        Channel cached = new Channel();
        cached.setCode(unique("cached"));
        cached.setName("only in redis");
        redisTemplate.opsForValue().set("START_IMG", JSONArray.toJSONString(Collections.singletonList(cached)));

        JSONObject answer = get("/channel/" + cached.getCode() + "/" + unique("dev"));
        assertEquals("only in redis", answer.getJSONObject("data").getString("name"));
        redisTemplate.delete("START_IMG");
    }

    @Test
    void smsCodeIsSentOnceAndKeptThreeMinutes() {
        String mobile = mobile();
        assertEquals(200, get("/shop/member/verificationCode/" + mobile).getIntValue("code"));
        String key = "VERIFICATION_CODE_" + mobile;
        assertEquals(StandInServer.smsCode(mobile), stringRedisTemplate.opsForValue().get(key));
        assertTrue(stringRedisTemplate.getExpire(key) > 0 && stringRedisTemplate.getExpire(key) <= 180);

        // While a code is stored, a second request leaves it untouched, which the surviving value
        // kept shows.
        stringRedisTemplate.opsForValue().set(key, "kept");
        get("/shop/member/verificationCode/" + mobile);
        assertEquals("kept", stringRedisTemplate.opsForValue().get(key));

        new SmsUtil().setDomain("127.0.0.1:1");
        assertEquals(550, get("/shop/member/verificationCode/" + mobile()).getIntValue("code"));
        new SmsUtil().setDomain(STAND_IN_ADDRESS);
    }

    /**
     * With 123456 stored, the same code gives 200, a different code 556, a number with nothing
     * stored 500, and an empty code 400.
     */
    @Test
    void checkVerificationCodeBranches() {
        String mobile = mobile();
        stringRedisTemplate.opsForValue().set("VERIFICATION_CODE_" + mobile, "123456");
        assertEquals(200, check(mobile, "123456"));
        assertEquals(556, check(mobile, "654321"));
        assertEquals(500, check(mobile(), "123456"));
        assertEquals(400, check(mobile, ""));
    }

    private int check(String mobileNo, String code) {
        JSONObject req = new JSONObject();
        req.put("mobileNo", mobileNo);
        req.put("code", code);
        return JSON.parseObject(rest.postForObject("/shop/member/check/verificationCode", req, String.class)).getIntValue("code");
    }

    /**
     * Repeated calls with the same WeChat code return the same openid; leaving out the code
     * parameter gives 500.
     */
    @Test
    void openIdOfAWeChatCode() {
        JSONObject answer = get("/shop/member/openId?code=wx-code-1");
        assertEquals(200, answer.getIntValue("code"));
        assertNotNull(answer.getJSONObject("data").getString("openid"));
        assertEquals(answer.getJSONObject("data").getString("openid"),
                get("/shop/member/openId?code=wx-code-1").getJSONObject("data").getString("openid"));
        assertEquals(500, get("/shop/member/openId").getIntValue("code"));
    }

    /**
     * Four channels carry the tag in their names; the ABNORMAL one is left out, so 3 match. With
     * page size 2 that makes 2 pages, and page 2 holds only the third match. In code order a, b, c
     * that match is c, although the sort fields are 1, 2, 3 for b, a, c.
     */
    @Test
    void listPagesChannelsByNameLikeSortedByCode() {
        String tag = unique("page");
        channel(tag + "b", "list " + tag + " b", PlatformTypeEnum.ANDROID, BaseStatusEnum.NORMAL, 1);
        channel(tag + "a", "list " + tag + " a", PlatformTypeEnum.ANDROID, BaseStatusEnum.NORMAL, 2);
        channel(tag + "c", "list " + tag + " c", PlatformTypeEnum.ANDROID, BaseStatusEnum.NORMAL, 3);
        channel(tag + "d", "list " + tag + " d", PlatformTypeEnum.ANDROID, BaseStatusEnum.ABNORMAL, 4);

        Channel example = new Channel();
        example.setName(tag);
        OnePage<Channel> page = (OnePage<Channel>) channelService.list(example, 2, 2).getData();
        assertEquals(3, page.getTotal());
        assertEquals(2, page.getPages());
        assertEquals(2, page.getStart());
        assertEquals(1, page.getList().size());
        assertEquals(tag + "c", page.getList().get(0).getCode());

        example = new Channel();
        example.setName("no such " + tag);
        // When nothing matches, the page's list is null, not empty.
        assertNull(((OnePage<Channel>) channelService.list(example, 1, 2).getData()).getList());
    }
}
