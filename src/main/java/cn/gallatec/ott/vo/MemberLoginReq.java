/*
 * Login request with the channel, device code and type, a visitor flag, third-party open and union
 * ids, and profile fields such as nickname, avatar and gender.
 */
package cn.gallatec.ott.vo;

import cn.gallatec.ott.enums.DeviceTypeEnum;

import java.io.Serializable;

import lombok.Data;

@Data
public class MemberLoginReq implements Serializable {

    private String channel;

    private String deviceCode;

    private DeviceTypeEnum deviceType;

    private Boolean visitor;

    private String openId;

    private String unionId;

    private String extraOpenId;

    private String nickName;

    private String avatar;

    private Integer gender;
}
