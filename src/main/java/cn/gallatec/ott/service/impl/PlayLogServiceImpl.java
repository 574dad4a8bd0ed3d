/*
 * Fills a caller-supplied VoideUrlVO with the play URL and, for a returning viewer, resume data
 * from the PlayLog row for that user and video.
 */
package cn.gallatec.ott.service.impl;

import cn.gallatec.ott.entity.PlayLog;
import cn.gallatec.ott.enums.ContinuityEnum;
import cn.gallatec.ott.repository.PlayLogRepository;
import cn.gallatec.ott.service.PlayLogService;
import cn.gallatec.ott.vo.VoideUrlVO;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PlayLogServiceImpl implements PlayLogService {

    @Autowired
    private PlayLogRepository playLogRepository;

    @Override
    public VoideUrlVO getPlayLog(String uid, Long videoId, String url, VoideUrlVO voideUrlVO) {
        // The URL is set before the lookup, so it is present in every branch; the object passed in
        // is modified and returned.
        voideUrlVO.setUrl(url);
        PlayLog playLog = playLogRepository.findByUidAndVideoId(uid, videoId);
        if (Objects.isNull(playLog)) {
            // First play: stores a row with playTime 0 so later calls find it, and leaves the VO
            // without resume data.
            playLog = new PlayLog();
            playLog.setUid(uid);
            playLog.setVideoId(videoId);
            playLog.setPlayTime(0);
            playLogRepository.save(playLog);
        } else if (playLog.getPlayTime() > 0) {
            voideUrlVO.setContinuity(ContinuityEnum.CONTINUOUS_PLAY);
            voideUrlVO.setPlaytime(playLog.getPlayTime());
        }
        return voideUrlVO;
    }
}
