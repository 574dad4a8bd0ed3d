/*
 * Play continuity flag: DISCONTINUOUS_PLAY ordinal 0, CONTINUOUS_PLAY 1.
 */
package cn.gallatec.ott.enums;

public enum ContinuityEnum {
    DISCONTINUOUS_PLAY, CONTINUOUS_PLAY
}
