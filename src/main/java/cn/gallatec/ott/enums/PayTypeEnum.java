/*
 * Pay type stored by ordinal in Product: MONTH 0, YEAR 1, CONSECUTIVE_MONTH 2.
 */
package cn.gallatec.ott.enums;

public enum PayTypeEnum {
    MONTH, YEAR, CONSECUTIVE_MONTH
}
