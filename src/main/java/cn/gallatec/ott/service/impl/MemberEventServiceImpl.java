/*
 * Persists member activity as MemberEvent rows. The login and video variants call saveLog with
 * null for the fields they lack, so every event goes through one save path.
 */
package cn.gallatec.ott.service.impl;

import cn.gallatec.ott.entity.MemberEvent;
import cn.gallatec.ott.enums.ActionEnum;
import cn.gallatec.ott.enums.DeviceTypeEnum;
import cn.gallatec.ott.repository.MemberEventRepository;
import cn.gallatec.ott.service.MemberEventService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MemberEventServiceImpl implements MemberEventService {

    @Autowired
    private MemberEventRepository memberEventRepository;

    @Override
    public void saveLoginLog(String uid, ActionEnum action, String channel, DeviceTypeEnum deviceType) {
        // Login/logout events carry no content and no target, only the member, the action, the
        // channel and the device.
        saveLog(uid, null, action, null, null, channel, deviceType);
    }

    @Override
    public void saveLog(String uid, String content, ActionEnum action, String targetType, String targetId, String channel, DeviceTypeEnum deviceType) {
        MemberEvent memberEvent = new MemberEvent();
        memberEvent.setUid(uid);
        memberEvent.setContent(content);
        // The action's string form is stored, not the enum, and a null action throws here.
        // getActionCount in MemberEventRepository matches on this string.
        memberEvent.setAction(action.getAction());
        memberEvent.setTargetType(targetType);
        memberEvent.setTargetId(targetId);
        // A null channel keeps the event out of the dailyVv and dailyUv counts, which filter on
        // channel is not null.
        memberEvent.setChannel(channel);
        memberEvent.setDeviceType(deviceType);
        memberEventRepository.save(memberEvent);
    }

    @Override
    public void saveVideoLog(String uid, ActionEnum action, String targetType, String targetId, String channel, DeviceTypeEnum deviceType) {
        saveLog(uid, null, action, targetType, targetId, channel, deviceType);
    }
}
