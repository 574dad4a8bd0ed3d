package cn.gallatec.ott.repo;

import cn.gallatec.ott.result.ApiResult;
import cn.gallatec.ott.util.BaseConstant;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * iaas 授权服务: 查询, 增加授权天数, VIP 用户统计
 */
@Component
public class AuthRepo extends IaasRepo {

    /**
     * 查询授权, 参数 uid, bizCode, type, pid (pid 为空表示全部);
     * data 为 List&lt;Map&lt;String, String&gt;&gt;: uid, bizCode, pid, type, title, startTime, endTime, createTime, updateTime
     */
    public ApiResult findIaasAuth(Map map) {
        ApiResult result = post("/auth/find", map);
        if (result.getSuccess()) {
            result.setData(stringMaps(result.getData()));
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
}
