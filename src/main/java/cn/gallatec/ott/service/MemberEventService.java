/*
 * Contract for writing member activity events. Login/logout and playback entries are narrower
 * forms of the general operation log and differ in which target and content fields they carry.
 */
package cn.gallatec.ott.service;

import cn.gallatec.ott.enums.ActionEnum;
import cn.gallatec.ott.enums.DeviceTypeEnum;

public interface MemberEventService {

    /**
     * 登录、注销日志
     */
    void saveLoginLog(String uid, ActionEnum action, String channel, DeviceTypeEnum deviceType);

    /**
     * 操作日志
     */
    void saveLog(String uid, String content, ActionEnum action, String targetType, String targetId, String channel, DeviceTypeEnum deviceType);

    /**
     * 播放日志
     */
    void saveVideoLog(String uid, ActionEnum action, String targetType, String targetId, String channel, DeviceTypeEnum deviceType);
}
