package cn.gallatec.ott.repo;

import cn.gallatec.ott.result.ApiResult;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * iaas 用户服务: 注册, 登录, 绑定手机号
 */
@Component
public class UserRepo extends IaasRepo {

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
        return stringMap(result.getSuccess() ? result.getData() : null);
    }
}
