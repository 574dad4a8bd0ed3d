/*
 * Exchanges a WeChat web authorization code at the WeChat OAuth endpoint for the access token
 * response, which includes the openid. Spring injects the host, app id and secret into static
 * fields through instance setters, so the static getWXAccessInfo needs the bean created first.
 * Every failure, whether an exception or an answer without openid, is logged and turned into null.
 */
package cn.gallatec.ott.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * 微信网页授权, 设置取自 application.properties 的 wx.*
 */
@Component
public class WxApiUtil {

    private static final Logger log = LoggerFactory.getLogger(WxApiUtil.class);

    /**
     * URI template whose three variables are filled in order by getForObject; RestTemplate encodes
     * each value.
     */
    private static final String ACCESS_TOKEN_PATH = "/sns/oauth2/access_token?appid={appid}&secret={secret}&code={code}&grant_type=authorization_code";

    /**
     * One RestTemplate is shared by all calls; it can be used concurrently once it is built.
     */
    private static final RestTemplate REST_TEMPLATE = new RestTemplate();

    private static String apiHost;

    private static String appId;

    private static String appSecret;

    @Value("${wx.api.host}")
    public void setApiHost(String apiHost) {
        WxApiUtil.apiHost = apiHost;
    }

    @Value("${wx.app.id}")
    public void setAppId(String appId) {
        WxApiUtil.appId = appId;
    }

    @Value("${wx.app.secret}")
    public void setAppSecret(String appSecret) {
        WxApiUtil.appSecret = appSecret;
    }

    /**
     * 以 code 换取 access_token, openid, unionid 等; 失败时返回 null
     *
     * @param code 授权 code
     * @return JSONObject
     */
    public static JSONObject getWXAccessInfo(String code) {
        try {
            // A null code is sent as an empty string through defaultString.
            String body = REST_TEMPLATE.getForObject(apiHost + ACCESS_TOKEN_PATH, String.class, appId, appSecret, StringUtils.defaultString(code));
            JSONObject accessInfo = JSON.parseObject(body);
            // An error reply is still valid JSON but has no openid, so it is treated as a failure
            // here.
            if (accessInfo == null || StringUtils.isBlank(accessInfo.getString("openid"))) {
                log.error("get wx access info failed, code : {} , answer : {}", code, body);
                return null;
            }
            return accessInfo;
        } catch (Exception e) {
            log.error("get wx access info failed, code : {} , message : {}", code, e.getMessage());
            return null;
        }
    }
}
