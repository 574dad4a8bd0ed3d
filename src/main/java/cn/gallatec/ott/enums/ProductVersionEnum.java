/*
 * Product versions; the single constant OTT returns "ott" from getName.
 */
package cn.gallatec.ott.enums;

public enum ProductVersionEnum {
    OTT("ott");

    private final String name;

    ProductVersionEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
