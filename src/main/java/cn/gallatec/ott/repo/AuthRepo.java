package cn.gallatec.ott.repo;

import cn.gallatec.ott.result.ApiCode;
import cn.gallatec.ott.result.ApiResult;
import cn.gallatec.ott.util.BaseConstant;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * iaas 授权服务: 查询, 增加授权天数, VIP 用户统计
 */
@Component
public class AuthRepo {

    private static final Logger log = LoggerFactory.getLogger(AuthRepo.class);

    @Autowired
    private RestTemplate restTemplate;

    @Value("${iaas.host}")
    private String iaasHost;

    /**
     * 查询授权, 参数 uid, bizCode, type, pid (pid 为空表示全部);
     * data 为 List&lt;Map&lt;String, String&gt;&gt;: uid, bizCode, pid, type, title, startTime, endTime, createTime, updateTime
     */
    public ApiResult findIaasAuth(Map map) {
        ApiResult result = post("/auth/find", map);
        if (result.getSuccess()) {
            List<Map<String, String>> list = new ArrayList<>();
            if (result.getData() instanceof List) {
                for (Object item : (List<?>) result.getData()) {
                    if (item instanceof Map) {
                        Map<String, String> auth = new HashMap<>();
                        ((Map<?, ?>) item).forEach((key, value) -> auth.put(String.valueOf(key), Objects.toString(value, null)));
                        list.add(auth);
                    }
                }
            }
            result.setData(list);
        }
        return result;
    }

    /**
     * 增加授权 addDays 天, 参数 uid, title, addDays, bizCode, pid, type; 返回变更的授权数
     */
    public int updateIaasAuth(Map<String, String> map) {
        ApiResult result = post("/auth/update", map);
        if (result.getSuccess() && result.getData() instanceof Number) {
            return ((Number) result.getData()).intValue();
        }
        return 0;
    }

    /**
     * 指定用户中在 date 时 VIP 授权仍有效的人数
     */
    public Integer userBuyCountByBizCode(List<String> uids, Date date) {
        Map<String, Object> body = new HashMap<>();
        body.put("uids", uids);
        body.put("bizCode", BaseConstant.BIZ_CODE);
        body.put("pid", BaseConstant.KLXT_MEMBER_ORDER_PRODUCT_ID);
        body.put("type", "0");
        body.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));
        ApiResult result = post("/auth/vipCount", body);
        if (result.getSuccess() && result.getData() instanceof Number) {
            return ((Number) result.getData()).intValue();
        }
        return 0;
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
