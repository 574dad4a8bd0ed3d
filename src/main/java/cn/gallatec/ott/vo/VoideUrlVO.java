/*
 * Playback response. PlayLogServiceImpl always sets url, and sets continuity and playtime only
 * when saved progress exists.
 */
package cn.gallatec.ott.vo;

import cn.gallatec.ott.enums.ContinuityEnum;

import java.io.Serializable;

import lombok.Data;

@Data
public class VoideUrlVO implements Serializable {

    private Long videoid;

    private String videoname;

    private String url;

    private ContinuityEnum continuity;

    private Integer playtime;

    private String videoneedpost;
}
