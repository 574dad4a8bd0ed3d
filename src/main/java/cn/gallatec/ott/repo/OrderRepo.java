/*
 * Client for the iaas order and payment endpoints, built on IaasRepo.post. Where a method returns
 * ApiResult, successful data is reshaped into string maps as noted, and errors pass through
 * untouched. orderCount and getUserOrderPage return plain collections instead, where an empty
 * result covers both no data and a failed call.
 */
package cn.gallatec.ott.repo;

import cn.gallatec.ott.result.ApiResult;
import cn.gallatec.ott.vo.order.EfunPayVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * iaas 订单服务: 下单, 支付回写, 支付二维码, 订单查询与统计
 */
@Component
public class OrderRepo extends IaasRepo {

    /**
     * 创建订单, data 为 {"id": 订单号}; status "2" 的订单创建即已支付, 随即按 authList 授权
     */
    public ApiResult create(Map<String, Object> param, String channel) {
        // Copies param so that adding channel leaves the caller's map unchanged. The argument
        // replaces any channel key already present.
        Map<String, Object> body = new HashMap<>(param);
        body.put("channel", channel);
        ApiResult result = post("/order/create", body);
        if (result.getSuccess()) {
            // Only success data is reshaped; error results keep the service's data as parsed.
            result.setData(stringMap(result.getData()));
        }
        return result;
    }

    /**
     * 订单置为已支付并按 authList 授权; 订单不存在时返回错误
     */
    public ApiResult update(String orderId, String thirdPartOrderId) {
        Map<String, Object> body = new HashMap<>();
        body.put("orderId", orderId);
        body.put("thirdPartOrderId", thirdPartOrderId);
        // Passed through as is, with the data not reshaped.
        return post("/order/update", body);
    }

    /**
     * 支付二维码, data 为 {"wxQrCode": 路径, "zfbQrCode": 路径}
     */
    public ApiResult qrCode(EfunPayVO payVO) {
        // The VO itself is serialized as the request body.
        ApiResult result = post("/pay/qrCode", payVO);
        if (result.getSuccess()) {
            result.setData(stringMap(result.getData()));
        }
        return result;
    }

    /**
     * 订单详情
     */
    public ApiResult findOrder(String orderId) {
        Map<String, Object> body = new HashMap<>();
        body.put("orderId", orderId);
        // Data stays as parsed JSON and is not converted to strings.
        return post("/order/find", body);
    }

    /**
     * 支付时间在 [startTime, endTime] 内的已支付订单数, 按 pid 分组: [{"pid", "count"}]
     */
    public List<Map<String, Object>> orderCount(String bizCode, String startTime, String endTime) {
        Map<String, Object> body = new HashMap<>();
        body.put("bizCode", bizCode);
        body.put("startTime", startTime);
        body.put("endTime", endTime);
        ApiResult result = post("/order/count", body);
        List<Map<String, Object>> list = new ArrayList<>();
        // Failure or non-list data gives an empty list. Non-map items are skipped here, whereas
        // stringMaps keeps them as empty maps.
        if (result.getSuccess() && result.getData() instanceof List) {
            for (Object item : (List<?>) result.getData()) {
                if (item instanceof Map) {
                    // Only keys are stringified; values keep their parsed types, so count stays a
                    // number.
                    Map<String, Object> row = new HashMap<>();
                    ((Map<?, ?>) item).forEach((key, value) -> row.put(String.valueOf(key), value));
                    list.add(row);
                }
            }
        }
        return list;
    }

    /**
     * 用户订单分页: uid, title, addDays, appVer, price, createTime, updateTime, status ("0" 未支付, "1" 取消, "2" 已支付)
     */
    public List<HashMap<String, String>> getUserOrderPage(String uid, String appVer, int pageNo, int pageSize) {
        Map<String, Object> body = new HashMap<>();
        body.put("uid", uid);
        body.put("appVer", appVer);
        // Page number and size are sent as given, without the normalization OnePage applies.
        body.put("pageNo", pageNo);
        body.put("pageSize", pageSize);
        ApiResult result = post("/order/page", body);
        // On failure, stringMaps(null) yields an empty list.
        return stringMaps(result.getSuccess() ? result.getData() : null);
    }
}
