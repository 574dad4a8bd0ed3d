/*
 * Request body for a login by mobile number: channel, number, and the caller's device code and
 * device type.
 */
package cn.gallatec.ott.vo;

import cn.gallatec.ott.enums.DeviceTypeEnum;

import java.io.Serializable;

import lombok.Data;

@Data
public class MemberMobileLoginReq implements Serializable {

    private String channel;

    private String mobileNo;

    private String deviceCode;

    private DeviceTypeEnum deviceType;
}
