/*
 * Finds a member's history row for one course and history type.
 */
package cn.gallatec.ott.repository;

import cn.gallatec.ott.data.BasicRepository;
import cn.gallatec.ott.entity.MemberHistory;
import cn.gallatec.ott.enums.HistoryTypeEnum;

public interface MemberHistoryRepository extends BasicRepository<MemberHistory> {

  /**
   * Returns null when no row exists, and MemberHistoryServiceImpl then creates one.
   */
  MemberHistory findByUidAndCourseIdAndType(String uid, Long courseId, HistoryTypeEnum type);
}
