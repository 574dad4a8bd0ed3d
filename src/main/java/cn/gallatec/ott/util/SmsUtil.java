/*
 * Sends a random six-digit verification code by SMS through the Alibaba Cloud SendSms API and
 * returns the code to the caller in an ApiResult. Spring fills the static settings through
 * instance setters, so the static sendSms works only after the component has been created. On the
 * first send, the client is built lazily from the region and access keys and is reused after that.
 * The caller must keep the returned code, because nothing here stores it.
 */
package cn.gallatec.ott.util;

import cn.gallatec.ott.result.ApiCode;
import cn.gallatec.ott.result.ApiResult;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.aliyuncs.CommonRequest;
import com.aliyuncs.CommonResponse;
import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.IAcsClient;
import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.http.MethodType;
import com.aliyuncs.http.ProtocolType;
import com.aliyuncs.profile.DefaultProfile;

import java.security.SecureRandom;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 阿里云短信验证码, 设置取自 application.properties 的 sms.*
 */
@Component
public class SmsUtil {

    private static final Logger log = LoggerFactory.getLogger(SmsUtil.class);

    private static final String ACTION = "SendSms";

    private static final String VERSION = "2017-05-25";

    /**
     * SecureRandom makes the codes unpredictable, and one shared instance can serve concurrent
     * calls.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private static String domain;

    private static String protocol;

    private static String regionId;

    private static String accessKeyId;

    private static String accessKeySecret;

    private static String signName;

    private static String templateCode;

    /**
     * Created once by getClient and then shared, so key or region values injected later do not
     * reach an existing client.
     */
    private static IAcsClient client;

    @Value("${sms.domain}")
    public void setDomain(String domain) {
        SmsUtil.domain = domain;
    }

    @Value("${sms.protocol}")
    public void setProtocol(String protocol) {
        SmsUtil.protocol = protocol;
    }

    @Value("${sms.region.id}")
    public void setRegionId(String regionId) {
        SmsUtil.regionId = regionId;
    }

    @Value("${sms.access.key.id}")
    public void setAccessKeyId(String accessKeyId) {
        SmsUtil.accessKeyId = accessKeyId;
    }

    @Value("${sms.access.key.secret}")
    public void setAccessKeySecret(String accessKeySecret) {
        SmsUtil.accessKeySecret = accessKeySecret;
    }

    @Value("${sms.sign.name}")
    public void setSignName(String signName) {
        SmsUtil.signName = signName;
    }

    @Value("${sms.template.code}")
    public void setTemplateCode(String templateCode) {
        SmsUtil.templateCode = templateCode;
    }

    /**
     * 生成 6 位验证码并发送, 成功时 data 为验证码
     *
     * @param mobileNo 手机号
     * @return ApiResult
     */
    public static ApiResult<String> sendSms(String mobileNo) throws ClientException {
        // nextInt(1000000) gives 0 to 999999, and %06d pads with leading zeros, so 42 becomes
        // "000042" and every code has six digits.
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        JSONObject templateParam = new JSONObject();
        templateParam.put("code", code);

        CommonRequest request = new CommonRequest();
        request.setSysMethod(MethodType.POST);
        request.setSysDomain(domain);
        // A blank protocol defaults to HTTPS. The value is upper-cased so "http" maps to
        // ProtocolType.HTTP, and an unknown name throws IllegalArgumentException.
        request.setSysProtocol(ProtocolType.valueOf(StringUtils.upperCase(StringUtils.defaultIfBlank(protocol, "HTTPS"))));
        request.setSysVersion(VERSION);
        request.setSysAction(ACTION);
        request.putQueryParameter("RegionId", regionId);
        request.putQueryParameter("PhoneNumbers", mobileNo);
        request.putQueryParameter("SignName", signName);
        request.putQueryParameter("TemplateCode", templateCode);
        // The template's code placeholder receives the value as JSON, for example
        // {"code":"000042"}.
        request.putQueryParameter("TemplateParam", templateParam.toJSONString());

        // Network and service errors reach the caller as ClientException rather than as an error
        // result.
        CommonResponse response = getClient().getCommonResponse(request);
        try {
            // Only a JSON answer whose Code is "OK" counts as sent; a null body parses to null and
            // falls through to the failure path.
            JSONObject answer = JSON.parseObject(response.getData());
            if (answer != null && "OK".equals(answer.getString("Code"))) {
                return ApiResult.ok(code);
            }
        } catch (JSONException e) {
            // An unparseable body is logged here and again below with the raw data before the
            // failure is returned.
            log.error("send sms to {} , unreadable answer : {}", mobileNo, e.getMessage());
        }
        log.error("send sms to {} failed, answer : {}", mobileNo, response.getData());
        return ApiResult.error(ApiCode.OPERATION_FAIL);
    }

    /**
     * synchronized so that concurrent first sends create only one client.
     */
    private static synchronized IAcsClient getClient() {
        if (client == null) {
            client = new DefaultAcsClient(DefaultProfile.getProfile(regionId, accessKeyId, accessKeySecret));
        }
        return client;
    }
}
