/*
 * Contract for recording a member's viewing history, keyed by uid, course and history type.
 */
package cn.gallatec.ott.service;

import cn.gallatec.ott.entity.CourseWare;
import cn.gallatec.ott.enums.HistoryTypeEnum;

public interface MemberHistoryService {

    /**
     * 保存观看历史, 同一课程只保留最近一条
     */
    void saveCourseMemberHistory(String uid, CourseWare courseWare, HistoryTypeEnum type);
}
