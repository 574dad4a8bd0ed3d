/*
 * Page model grouping a topic, its related entries, and a module type.
 */
package cn.gallatec.ott.vo;

import cn.gallatec.ott.entity.Topic;
import cn.gallatec.ott.entity.TopicRelation;
import cn.gallatec.ott.enums.ModuleTypeEnum;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class TopicPageVO implements Serializable {

    private Topic topic;

    private List<TopicRelation> topicRelations;

    private ModuleTypeEnum moduleType;
}
