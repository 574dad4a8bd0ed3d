/*
 * Order kinds, ordinals 0 to 4, from YEAR to LEARNING_CARD.
 */
package cn.gallatec.ott.enums;

public enum OrderTypeEnum {
    YEAR, MONTH, CONSECUTIVE_MONTH, COURSE, LEARNING_CARD
}
