/*
 * Pay status stored by ordinal in ContinuousOrder: UNPAID 0, SUCCESS 1.
 */
package cn.gallatec.ott.enums;

public enum PayStatusEnum {
    UNPAID, SUCCESS
}
