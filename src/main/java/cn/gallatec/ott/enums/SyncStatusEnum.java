/*
 * Sync status with a single constant, UPDATED, ordinal 0.
 */
package cn.gallatec.ott.enums;

public enum SyncStatusEnum {
    UPDATED
}
