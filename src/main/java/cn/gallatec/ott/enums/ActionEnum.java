/*
 * Event action names; each constant carries the lowercase string that getAction returns.
 */
package cn.gallatec.ott.enums;

public enum ActionEnum {
    LOGIN("login"), LOG_OUT("log_out"), TOPIC("topic"), VIDEO("video");

    private final String action;

    ActionEnum(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }
}
