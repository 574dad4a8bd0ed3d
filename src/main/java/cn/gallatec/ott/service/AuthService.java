package cn.gallatec.ott.service;

import cn.gallatec.ott.vo.AuthVO;

public interface AuthService {

    /**
     * 查询用户有效授权, type 为 "0" 表示没有有效授权
     * @param uid
     * @param pid
     * @param type
     * @return
     */
    AuthVO getAuth(String uid, String pid, String type);
}
