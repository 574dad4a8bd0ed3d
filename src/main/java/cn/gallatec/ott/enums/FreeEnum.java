/*
 * Free flag by ordinal: UNFREE 0, FREE 1.
 */
package cn.gallatec.ott.enums;

public enum FreeEnum {
    UNFREE, FREE
}
