/*
 * Base for API result codes: an immutable numeric value plus a display name, which ApiResult
 * copies into its code and message fields.
 */
package cn.gallatec.ott.result;

public abstract class AbstractApiCode {

    private final int value;

    private final String name;

    protected AbstractApiCode(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
