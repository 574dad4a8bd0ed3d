/*
 * Status stored by ordinal in Channel and Product: ABNORMAL 0, NORMAL 1.
 */
package cn.gallatec.ott.enums;

public enum BaseStatusEnum {
    ABNORMAL, NORMAL
}
