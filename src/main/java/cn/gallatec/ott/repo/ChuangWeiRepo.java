/*
 * Client for the ChuangWei recurring deduction endpoint. authPay builds a parameter map from a
 * ContinuousOrder, signs it with the configured app key through sign, and posts it as JSON to the
 * configured URL. The sign entry is added only after signing, so it never enters its own digest.
 * Transport and JSON failures are logged and returned as null. Any parsed reply, accepted or not,
 * goes back to the caller to inspect.
 */
package cn.gallatec.ott.repo;

import cn.gallatec.ott.entity.ContinuousOrder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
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
 * 创维支付: 签名与自动扣费
 */
@Component
public class ChuangWeiRepo {

    private static final Logger log = LoggerFactory.getLogger(ChuangWeiRepo.class);

    @Autowired
    private RestTemplate restTemplate;

    @Value("${pay.chuangwei.app.id}")
    private String appId;

    @Value("${pay.chuangwei.app.key}")
    private String appKey;

    @Value("${pay.chuangwei.auto.deduct.url}")
    private String autoDeductUrl;

    /**
     * 签名: MD5(按 key 排序的非空 key=value 以 & 连接 + "&key=" + 应用密钥), 小写十六进制
     */
    public String sign(Map<String, String> params, String key) {
        StringBuilder sb = new StringBuilder();
        // The TreeMap copy orders keys alphabetically. Null or empty values are dropped together
        // with their key. Example: {userAccount:"", orderNo:"7", appId:"a"} with key K signs
        // "appId=a&orderNo=7&key=K".
        new TreeMap<>(params).forEach((name, value) -> {
            if (StringUtils.isNotEmpty(value)) {
                // A separator goes only before the second and later pairs, so no leading &
                // appears.
                sb.append(sb.length() > 0 ? "&" : "").append(name).append('=').append(value);
            }
        });
        // Appended even when no pair was written, which leaves the string starting with "&key=".
        sb.append("&key=").append(key);
        // UTF-8 is fixed so that non-ASCII values hash the same whatever the platform's default
        // charset.
        return DigestUtils.md5DigestAsHex(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 按签约号自动扣费; 返回创维的应答 (code "S0000" 为受理), 请求失败时为 null
     */
    public JSONObject authPay(ContinuousOrder order) {
        Map<String, String> param = new HashMap<>();
        param.put("appId", appId);
        param.put("contractNo", order.getContractId());
        // Objects.toString with a null default keeps a missing id as null, which sign then skips,
        // instead of the string "null".
        param.put("orderNo", Objects.toString(order.getId(), null));
        param.put("deductMoney", Objects.toString(order.getPrice(), null));
        // Milliseconds since the epoch, so each call produces a different signature.
        param.put("createTime", String.valueOf(System.currentTimeMillis()));
        param.put("userAccount", order.getUid());
        // Computed over the map as it stands here, before the sign entry exists.
        param.put("sign", sign(param, appKey));
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            // The reply is read as raw text so it can be logged before parsing.
            String body = restTemplate.postForObject(autoDeductUrl, new HttpEntity<>(JSON.toJSONString(param), headers), String.class);
            log.info("chuangwei auto deduct order : {} , result : {}", order.getId(), body);
            return JSON.parseObject(body);
        } catch (RestClientException | JSONException e) {
            log.error("chuangwei auto deduct order : {} failed : {}", order.getId(), e.getMessage());
            return null;
        }
    }
}
