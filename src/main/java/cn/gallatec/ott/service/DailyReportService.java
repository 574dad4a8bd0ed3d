package cn.gallatec.ott.service;

import cn.gallatec.ott.entity.DailyReport;
import cn.gallatec.ott.result.ApiResult;
import cn.gallatec.ott.vo.StatisticsReqVO;

public interface DailyReportService {

    /**
     * 保存日报
     * @param dailyReport
     */
    void save(DailyReport dailyReport);

    /**
     * 生成某天各渠道日报
     * @param day yyyy-MM-dd
     * @return
     */
    ApiResult dailyReport(String day);

    /**
     * 查询渠道日报
     * @param statisticsReqVO
     * @return
     */
    ApiResult statistics(StatisticsReqVO statisticsReqVO);
}
