/*
 * Base for the iaas service clients. Subclasses call post with a path and any JSON-serializable
 * parameter and get back the parsed ApiResult. Transport errors, parse errors and replies without
 * a success flag are logged and become ApiResult.error(SERVER_ERROR) instead of exceptions. The
 * static helpers flatten loosely typed reply data into string maps for the subclasses.
 */
package cn.gallatec.ott.repo;

import cn.gallatec.ott.result.ApiCode;
import cn.gallatec.ott.result.ApiResult;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * iaas 服务调用: JSON 请求, 应答为 ApiResult; 调用失败时返回 SERVER_ERROR
 */
public abstract class IaasRepo {

    private static final Logger log = LoggerFactory.getLogger(IaasRepo.class);

    @Autowired
    private RestTemplate restTemplate;

    /**
     * The path is appended directly to this host, and the subclasses' paths all start with "/".
     */
    @Value("${iaas.host}")
    private String iaasHost;

    protected ApiResult post(String path, Object param) {
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            // The body is serialized with fastjson and sent as a JSON string with an explicit
            // content type.
            String body = restTemplate.postForObject(iaasHost + path, new HttpEntity<>(JSON.toJSONString(param), headers), String.class);
            ApiResult result = JSON.parseObject(body, ApiResult.class);
            // A body that parses to null, or that carries no success flag, falls through to the
            // error log and SERVER_ERROR.
            if (result != null && result.getSuccess() != null) {
                // Refusals are returned unchanged and logged at info level, because the service
                // did answer in the expected form.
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

    /**
     * Keys go through String.valueOf, so a null key becomes "null". Values go through
     * Objects.toString, keeping null. Input that is not a map, null included, yields an empty map.
     * Example: {"count": 3, "x": null} becomes {"count": "3", "x": null}.
     */
    protected static HashMap<String, String> stringMap(Object data) {
        HashMap<String, String> map = new HashMap<>();
        if (data instanceof Map) {
            ((Map<?, ?>) data).forEach((key, value) -> map.put(String.valueOf(key), Objects.toString(value, null)));
        }
        return map;
    }

    /**
     * Each element goes through stringMap, so non-map elements become empty maps rather than being
     * dropped. Input that is not a list yields an empty list.
     */
    protected static List<HashMap<String, String>> stringMaps(Object data) {
        List<HashMap<String, String>> list = new ArrayList<>();
        if (data instanceof List) {
            ((List<?>) data).forEach(item -> list.add(stringMap(item)));
        }
        return list;
    }
}
