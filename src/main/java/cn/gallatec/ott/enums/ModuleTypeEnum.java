/*
 * Module type with a single constant, TOPIC, ordinal 0.
 */
package cn.gallatec.ott.enums;

public enum ModuleTypeEnum {
    TOPIC
}
