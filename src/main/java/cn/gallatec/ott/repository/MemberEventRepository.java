/*
 * Native SQL aggregates over member_event for one calendar day, taken from the date part of
 * gmt_created. The queries give events and distinct users per channel, the distinct users of one
 * channel, and the count of one action in one channel.
 */
package cn.gallatec.ott.repository;

import cn.gallatec.ott.data.BasicRepository;
import cn.gallatec.ott.entity.MemberEvent;

import java.util.List;

import org.springframework.data.jpa.repository.Query;

public interface MemberEventRepository extends BasicRepository<MemberEvent> {

  // 每个渠道当天事件数 [count, channel]
  @Query(value = "select count(*), channel from member_event where date(gmt_created) = ?1 and channel is not null group by channel", nativeQuery = true)
  List<Object[]> dailyVv(String day);

  // 每个渠道当天用户数 [count, channel]
  @Query(value = "select count(distinct uid), channel from member_event where date(gmt_created) = ?1 and channel is not null group by channel", nativeQuery = true)
  List<Object[]> dailyUv(String day);

  /**
   * Rows with a null channel never match here, because channel = ?2 is not true for null.
   */
  @Query(value = "select distinct uid from member_event where date(gmt_created) = ?1 and channel = ?2", nativeQuery = true)
  List<String> dailyUser(String day, String channel);

  /**
   * count(*) without group by yields one row even when nothing matches, so the result is 0 rather
   * than no row.
   */
  @Query(value = "select count(*) from member_event where date(gmt_created) = ?1 and action = ?2 and channel = ?3", nativeQuery = true)
  Integer getActionCount(String day, String action, String channel);
}
