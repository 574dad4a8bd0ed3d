/*
 * Platform stored by ordinal in Channel: ANDROID 0, IOS 1.
 */
package cn.gallatec.ott.enums;

public enum PlatformTypeEnum {
    ANDROID, IOS
}
