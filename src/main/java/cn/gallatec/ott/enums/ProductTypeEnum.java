/*
 * Product categories, ordinals 0 to 2: COURSE, VIP, LEARNING_CARD.
 */
package cn.gallatec.ott.enums;

public enum ProductTypeEnum {
    COURSE, VIP, LEARNING_CARD
}
