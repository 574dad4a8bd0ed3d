/*
 * Client for the DangBei recurring deduction endpoint. It signs a sorted parameter map with a salt
 * passed in by the caller, not with the app key, and posts it as JSON to the configured URL.
 * Unlike ChuangWeiRepo.sign, the salt is appended with no separator, and a null salt counts as
 * empty. Transport and JSON failures are logged and returned as null.
 */
package cn.gallatec.ott.repo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.util.DigestUtils;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * 当贝连续包月自动扣费
 */
@Component
public class DangBeiRepo {

    private static final Logger log = LoggerFactory.getLogger(DangBeiRepo.class);

    @Autowired
    private RestTemplate restTemplate;

    @Value("${pay.dangbei.auth.pay.url}")
    private String authPayUrl;

    @Value("${pay.dangbei.app.key}")
    private String appKey;

    /**
     * 按签约 contractId 发起扣款, 签名用签约时的 salt; 返回当贝的应答, 请求失败时为 null
     */
    public JSONObject authPay(String orderId, String price, String contractId, String salt) {
        // A sorted map keeps the body fields in key order. sign makes its own sorted copy, so the
        // signature does not depend on this choice.
        Map<String, String> param = new TreeMap<>();
        param.put("appKey", appKey);
        param.put("orderNo", orderId);
        param.put("price", price);
        param.put("contractId", contractId);
        // Milliseconds since the epoch, so each call signs differently.
        param.put("timestamp", String.valueOf(System.currentTimeMillis()));
        // Signed before the sign entry is added, so it is left out of its own digest.
        param.put("sign", sign(param, salt));
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            String body = restTemplate.postForObject(authPayUrl, new HttpEntity<>(JSON.toJSONString(param), headers), String.class);
            log.info("dangbei auth pay order : {} , result : {}", orderId, body);
            return JSON.parseObject(body);
        } catch (RestClientException | JSONException e) {
            log.error("dangbei auth pay order : {} failed : {}", orderId, e.getMessage());
            return null;
        }
    }

    /**
     * MD5(按 key 排序的非空 key=value 以 & 连接 + salt)
     */
    private String sign(Map<String, String> param, String salt) {
        StringBuilder sb = new StringBuilder();
        // Null or empty values, such as a null price, are dropped along with their key. Example:
        // {price:"100", orderNo:"9", appKey:"k"} with salt "s" signs
        // "appKey=k&orderNo=9&price=100s".
        new TreeMap<>(param).forEach((key, value) -> {
            if (StringUtils.isNotEmpty(value)) {
                sb.append(sb.length() > 0 ? "&" : "").append(key).append('=').append(value);
            }
        });
        // The salt follows the last value with no &. A null salt appends nothing, so the digest
        // then covers only the pairs.
        sb.append(StringUtils.defaultString(salt));
        // UTF-8 is fixed so the digest does not depend on the platform charset.
        return DigestUtils.md5DigestAsHex(sb.toString().getBytes(StandardCharsets.UTF_8));
    }
}
