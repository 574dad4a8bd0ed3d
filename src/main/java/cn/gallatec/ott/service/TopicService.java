/*
 * Declares topic operations. Users fetch a topic or a video with their uid, device type and
 * channel. Admin code lists topics by example in pages, reads, saves and updates topics and their
 * entries, and imports topics from an Excel stream.
 */
package cn.gallatec.ott.service;

import cn.gallatec.ott.entity.Topic;
import cn.gallatec.ott.entity.TopicRelation;
import cn.gallatec.ott.enums.DeviceTypeEnum;
import cn.gallatec.ott.result.ApiResult;

import java.io.InputStream;

public interface TopicService {

    ApiResult getTopic(String uid, DeviceTypeEnum deviceType, String channel, Long id);

    ApiResult getVideo(String uid, DeviceTypeEnum deviceType, String channel, Long id);

    ApiResult getTopicList(Topic topic, Integer pageNo, Integer pageSize);

    ApiResult getTopicById(String id);

    ApiResult updateTopic(Topic topic);

    ApiResult saveTopic(Topic topic);

    ApiResult getTopicRelation(String topicId);

    ApiResult saveTopicRelation(TopicRelation topicRelation);

    ApiResult updateTopicRelation(TopicRelation topicRelation);

    /**
     * 导入专题 excel
     */
    ApiResult insertExclFile(InputStream in, String originalFilename);
}
