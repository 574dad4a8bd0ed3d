/*
 * Reads stored daily report rows, either every channel for one day or one channel across a range
 * of days.
 */
package cn.gallatec.ott.repository;

import cn.gallatec.ott.data.BasicRepository;
import cn.gallatec.ott.entity.DailyReport;

import java.util.List;

import org.springframework.data.jpa.repository.Query;

public interface DailyReportRepository extends BasicRepository<DailyReport> {

  List<DailyReport> findByDay(String day);

  /**
   * Native SQL. between includes both ends, so the rows for startDate and endDate are both
   * returned, oldest first.
   */
  @Query(value = "select * from daily_report where channel = ?1 and day between ?2 and ?3 order by day", nativeQuery = true)
  List<DailyReport> getDailyReport(String channel, String startDate, String endDate);
}
