/*
 * Ordinals 0, 1 and 2 line up with the status strings in OrderRepo.getUserOrderPage.
 */
package cn.gallatec.ott.enums;

public enum OrderStatusEnum {
    UNPAID, CANCEL, PAID
}
