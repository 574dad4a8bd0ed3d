/*
 * Repository for topic entries, with a derived query that lists a topic's entries and a bulk JPQL
 * update that copies a new icon to all entries of a topic. A null icon leaves every row's icon as
 * it was, because of coalesce.
 */
package cn.gallatec.ott.repository;

import cn.gallatec.ott.data.BasicRepository;
import cn.gallatec.ott.entity.TopicRelation;
import cn.gallatec.ott.enums.BaseStatusEnum;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface TopicRelationRepository extends BasicRepository<TopicRelation> {

  /**
   * Spring Data derives the query from the method name: entries with this topicId and status, in
   * ascending sort order.
   */
  List<TopicRelation> getByTopicIdAndStatusOrderBySort(Long topicId, BaseStatusEnum status);

  // 专题下视频图标随专题更新
  @Modifying
  @Query("update TopicRelation set icon = coalesce(?1, icon) where topicId = ?2")
  int updateByTopicId(String icon, Long topicId);
}
