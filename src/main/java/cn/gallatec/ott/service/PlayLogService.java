/*
 * Contract for registering a playback and filling a video response with its URL and resume
 * position.
 */
package cn.gallatec.ott.service;

import cn.gallatec.ott.vo.VoideUrlVO;

public interface PlayLogService {

    /**
     * 记录播放并带上播放地址与上次播放进度
     */
    VoideUrlVO getPlayLog(String uid, Long videoId, String url, VoideUrlVO voideUrlVO);
}
