/*
 * Looks up a user's playback record for one video.
 */
package cn.gallatec.ott.repository;

import cn.gallatec.ott.data.BasicRepository;
import cn.gallatec.ott.entity.PlayLog;

public interface PlayLogRepository extends BasicRepository<PlayLog> {

  PlayLog findByUidAndVideoId(String uid, Long videoId);
}
