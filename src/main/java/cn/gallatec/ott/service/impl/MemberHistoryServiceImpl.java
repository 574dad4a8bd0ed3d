/*
 * Upserts a member's viewing history for one course and history type, overwriting the title, play
 * URL and modification time with the courseware just watched.
 */
package cn.gallatec.ott.service.impl;

import cn.gallatec.ott.entity.CourseWare;
import cn.gallatec.ott.entity.MemberHistory;
import cn.gallatec.ott.enums.HistoryTypeEnum;
import cn.gallatec.ott.repository.MemberHistoryRepository;
import cn.gallatec.ott.service.MemberHistoryService;

import java.util.Date;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MemberHistoryServiceImpl implements MemberHistoryService {

    @Autowired
    private MemberHistoryRepository memberHistoryRepository;

    @Override
    public void saveCourseMemberHistory(String uid, CourseWare courseWare, HistoryTypeEnum type) {
        // Keyed by the courseware's course, so different courseware of the same course share and
        // overwrite one row.
        MemberHistory memberHistory = memberHistoryRepository.findByUidAndCourseIdAndType(uid, courseWare.getCourseId(), type);
        if (Objects.isNull(memberHistory)) {
            // First view of this course: the key fields are set only here, since a found row
            // already has them.
            memberHistory = new MemberHistory();
            memberHistory.setUid(uid);
            memberHistory.setCourseId(courseWare.getCourseId());
            memberHistory.setType(type);
        }
        memberHistory.setTitle(courseWare.getTitle());
        memberHistory.setPlayUrl(courseWare.getPlayUrl());
        // gmtModified is set by hand on every save, new or existing, and marks when the course was
        // last watched.
        memberHistory.setGmtModified(new Date());
        memberHistoryRepository.save(memberHistory);
    }
}
