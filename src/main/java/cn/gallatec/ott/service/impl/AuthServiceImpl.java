/*
 * Asks AuthRepo's external authorization lookup for a member's grants and reduces them to an
 * AuthVO. The result has type "1" with start and end times when some grant ends in the future,
 * otherwise type "0". End times are parsed as yyyy-MM-dd HH:mm:ss and compared with the current
 * time.
 */
package cn.gallatec.ott.service.impl;

import cn.gallatec.ott.repo.AuthRepo;
import cn.gallatec.ott.result.ApiResult;
import cn.gallatec.ott.service.AuthService;
import cn.gallatec.ott.util.BaseConstant;
import cn.gallatec.ott.util.DateUtil;
import cn.gallatec.ott.vo.AuthVO;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AuthServiceImpl implements AuthService {

    @Autowired
    private AuthRepo authRepo;

    @Override
    public AuthVO getAuth(String uid, String pid, String type) {
        // Request parameters for findIaasAuth; bizCode is fixed to BaseConstant.BIZ_CODE and the
        // others come from the caller.
        Map<String, String> param = new HashMap<>();
        param.put("uid", uid);
        param.put("bizCode", BaseConstant.BIZ_CODE);
        param.put("pid", pid);
        param.put("type", type);
        ApiResult apiResult = authRepo.findIaasAuth(param);
        AuthVO authVO = new AuthVO();
        // Defaults to no valid authorization, which is returned unchanged when the lookup fails or
        // has no data.
        authVO.setType("0");
        if (apiResult.getSuccess() && apiResult.getData() != null) {
            Date now = new Date();
            // Unchecked cast: data is taken as a list of string maps with startTime and endTime
            // keys.
            for (Map<String, String> auth : (List<Map<String, String>>) apiResult.getData()) {
                String endTime = auth.get("endTime");
                // Blank end times are skipped. When several grants are still valid, the last one
                // in the list wins, because each later match overwrites the fields.
                if (StringUtils.isNotBlank(endTime) && DateUtil.StrToDate(endTime).after(now)) {
                    authVO.setType("1");
                    authVO.setStartTime(auth.get("startTime"));
                    authVO.setEndTime(endTime);
                }
            }
        }
        return authVO;
    }
}
