/*
 * Sort directions; SortHelper treats only DESC specially.
 */
package cn.gallatec.ott.enums;

public enum BaseOrderEnum {
    ASC, DESC
}
