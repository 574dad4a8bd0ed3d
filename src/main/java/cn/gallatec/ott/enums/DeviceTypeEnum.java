/*
 * Device type stored by ordinal in MemberEvent; TV is 0.
 */
package cn.gallatec.ott.enums;

public enum DeviceTypeEnum {
    TV
}
