/*
 * Serves the shop member endpoints for checking a mobile number with an SMS code, and for passing
 * a code to WxApiUtil. A sent code is cached in Redis for three minutes under the verification
 * prefix plus the mobile number. The check endpoint reads that same key and compares it with the
 * submitted code.
 */
package cn.gallatec.ott.controller.shop;

import cn.gallatec.ott.result.ApiCode;
import cn.gallatec.ott.result.ApiResult;
import cn.gallatec.ott.util.BaseConstant;
import cn.gallatec.ott.util.SmsUtil;
import cn.gallatec.ott.util.WxApiUtil;
import cn.gallatec.ott.vo.MemberCheckMobileNoReq;

import com.alibaba.fastjson.JSONObject;
import com.aliyuncs.exceptions.ClientException;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/shop/member")
public class ShopMemberController {

    private static final Logger log = LoggerFactory.getLogger(ShopMemberController.class);

    @Autowired
    private RedisTemplate<String,String> redisTemplate;

    /**
     * 获取验证码
     * @param mobileNo  手机号
     * @return ApiResult
     */
    @GetMapping("/verificationCode/{mobileNo}")
    public ApiResult verificationCode(@PathVariable("mobileNo") String mobileNo){
        String code = redisTemplate.opsForValue().get(BaseConstant.VERIFICATION_CODE_PREFIX + mobileNo);
        // While an earlier code is still cached, no new SMS is sent and success is returned, so
        // the caller must use the code it already received.
        if (StringUtils.isNotBlank(code)) {
            return ApiResult.ok();
        }
        try {
            // On success the result's data is the code that was sent. A failed result is returned
            // unchanged and nothing is cached.
            ApiResult<String> apiResult = SmsUtil.sendSms(mobileNo);
            if (!apiResult.getSuccess()) {
                return apiResult;
            }else {
                code = apiResult.getData();
                redisTemplate.opsForValue().set(
                        BaseConstant.VERIFICATION_CODE_PREFIX + mobileNo,
                        code,3L, TimeUnit.MINUTES);
            }
        } catch (ClientException e) {
            log.error("send sms is error ! message : {}", e.getMessage());
            return ApiResult.error(ApiCode.OPERATION_FAIL);
        }
        return ApiResult.ok();
    }

    /**
     * 校验验证码
     * @param checkMobileNoReq 请求参数
     * @return ApiResult
     */
    @PostMapping("/check/verificationCode")
    public ApiResult checkVerificationCode(@RequestBody MemberCheckMobileNoReq checkMobileNoReq){
        // Both fields are required; a blank one is rejected before Redis is queried.
        if (StringUtils.isBlank(checkMobileNoReq.getCode()) || StringUtils.isBlank(checkMobileNoReq.getMobileNo())) {
            return ApiResult.error(ApiCode.PARAMETER_ERROR);
        }
        String code = redisTemplate.opsForValue().get(BaseConstant.VERIFICATION_CODE_PREFIX + checkMobileNoReq.getMobileNo());
        // A missing key means the code expired or was never sent. A matching code is not deleted,
        // so it can be checked again until it expires.
        if (StringUtils.isBlank(code)) {
            return ApiResult.error(ApiCode.UNKNOWN_ERROR);
        }else if (!Objects.equals(checkMobileNoReq.getCode(),code)) {
            return ApiResult.error(ApiCode.VERIFICATION_CODE_ERROR);
        }
        return ApiResult.ok();
    }

    @GetMapping("/openId")
    public ApiResult openId(String code){
        JSONObject accessObject = WxApiUtil.getWXAccessInfo(code);
        if (Objects.isNull(accessObject)) {
            return ApiResult.error(ApiCode.UNKNOWN_ERROR);
        }
        return ApiResult.ok(accessObject);
    }

}
