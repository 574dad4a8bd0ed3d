/*
 * Repository for topics that uses only the inherited operations.
 */
package cn.gallatec.ott.repository;

import cn.gallatec.ott.data.BasicRepository;
import cn.gallatec.ott.entity.Topic;

public interface TopicRepository extends BasicRepository<Topic> {
}
