package cn.gallatec.ott.repo;

import cn.gallatec.ott.result.ApiCode;
import cn.gallatec.ott.result.ApiResult;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * iaas 用户服务: 注册, 登录, 绑定手机号
 */
@Component
public class UserRepo {

    private static final Logger log = LoggerFactory.getLogger(UserRepo.class);

    @Autowired
    private RestTemplate restTemplate;

    @Value("${iaas.host}")
    private String iaasHost;

    /**
     * 微信注册, 返回 uid, eid; 用户已存在时返回空 map
     */
    public Map<String, String> wxRegister(String channel, String openId, String unionId) {
        return userInfo(post("/user/register/wx", wxParam(channel, openId, unionId)));
    }

    /**
     * 微信登录, 返回 uid, eid, mobile; 用户不存在时返回空 map
     */
    public Map<String, String> wxLogin(String channel, String openId, String unionId) {
        return userInfo(post("/user/login/wx", wxParam(channel, openId, unionId)));
    }

    /**
     * 以 userKey (设备号, 第三方账号等) 注册, 返回 uid, eid; 已存在时返回空 map
     */
    public Map<String, String> userKeyRegister(String channel, String userKey) {
        return userInfo(post("/user/register/key", keyParam(channel, userKey)));
    }

    /**
     * 以 userKey 登录, 返回 uid, eid; 不存在时返回空 map
     */
    public Map<String, String> userKeyLogin(String channel, String userKey) {
        return userInfo(post("/user/login/key", keyParam(channel, userKey)));
    }

    /**
     * 手机号注册, data 为 uid, eid; 手机号已注册时 code 为 430
     */
    public ApiResult registerByMobile(String mobileNo, String channel) {
        Map<String, Object> param = new HashMap<>();
        param.put("mobileNo", mobileNo);
        param.put("channel", channel);
        return withUserInfo(post("/user/register/mobile", param));
    }

    /**
     * 手机号登录, data 为 uid, eid, mobile
     */
    public ApiResult loginByMobile(String mobileNo) {
        Map<String, Object> param = new HashMap<>();
        param.put("mobileNo", mobileNo);
        return withUserInfo(post("/user/login/mobile", param));
    }

    /**
     * 微信用户绑定手机号, data 为 uid, eid, mobile
     */
    public ApiResult bindMobile(String channel, String openId, String unionId, String mobileNo) {
        Map<String, Object> param = wxParam(channel, openId, unionId);
        param.put("mobileNo", mobileNo);
        return withUserInfo(post("/user/bind/mobile", param));
    }

    private Map<String, Object> wxParam(String channel, String openId, String unionId) {
        Map<String, Object> param = new HashMap<>();
        param.put("channel", channel);
        param.put("openId", openId);
        param.put("unionId", unionId);
        return param;
    }

    private Map<String, Object> keyParam(String channel, String userKey) {
        Map<String, Object> param = new HashMap<>();
        param.put("channel", channel);
        param.put("userKey", userKey);
        return param;
    }

    private ApiResult withUserInfo(ApiResult result) {
        if (result.getSuccess()) {
            result.setData(userInfo(result));
        }
        return result;
    }

    private Map<String, String> userInfo(ApiResult result) {
        Map<String, String> userInfo = new LinkedHashMap<>();
        if (result.getSuccess() && result.getData() instanceof Map) {
            ((Map<?, ?>) result.getData()).forEach((key, value) ->
                    userInfo.put(String.valueOf(key), Objects.toString(value, null)));
        }
        return userInfo;
    }

    private ApiResult post(String path, Object param) {
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            String body = restTemplate.postForObject(iaasHost + path, new HttpEntity<>(JSON.toJSONString(param), headers), String.class);
            ApiResult result = JSON.parseObject(body, ApiResult.class);
            if (result != null && result.getSuccess() != null) {
                if (!result.getSuccess()) {
                    log.info("iaas {} refused, code : {} , message : {}", path, result.getCode(), result.getMessage());
                }
                return result;
            }
            log.error("iaas {} answered : {}", path, body);
        } catch (RestClientException | JSONException e) {
            log.error("iaas {} failed : {}", path, e.getMessage());
        }
        return ApiResult.error(ApiCode.SERVER_ERROR);
    }
}
