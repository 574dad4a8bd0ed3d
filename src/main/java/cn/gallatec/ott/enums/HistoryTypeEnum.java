/*
 * History type stored by ordinal in MemberHistory; TOPIC is 0.
 */
package cn.gallatec.ott.enums;

public enum HistoryTypeEnum {
    TOPIC
}
