/*
 * Builds a per-channel statistics report for one day. It gathers order counts per product, view
 * and visitor counts, VIP purchase counts, play counts and first-login counts from several
 * repositories, then derives conversion ratios and per-user averages. The rows for a day are
 * stored only the first time that day is reported; later runs recompute and return the figures
 * without storing them. It also saves a single report and reads stored reports for a channel
 * within a date range.
 */
package cn.gallatec.ott.service.impl;

import cn.gallatec.ott.entity.Channel;
import cn.gallatec.ott.entity.DailyReport;
import cn.gallatec.ott.entity.Product;
import cn.gallatec.ott.enums.ActionEnum;
import cn.gallatec.ott.enums.BaseStatusEnum;
import cn.gallatec.ott.enums.PayTypeEnum;
import cn.gallatec.ott.repo.AuthRepo;
import cn.gallatec.ott.repo.OrderRepo;
import cn.gallatec.ott.repository.ChannelRepository;
import cn.gallatec.ott.repository.DailyReportRepository;
import cn.gallatec.ott.repository.FirstLoginRepository;
import cn.gallatec.ott.repository.MemberEventRepository;
import cn.gallatec.ott.repository.ProductRepository;
import cn.gallatec.ott.result.ApiCode;
import cn.gallatec.ott.result.ApiResult;
import cn.gallatec.ott.service.DailyReportService;
import cn.gallatec.ott.util.BaseConstant;
import cn.gallatec.ott.util.DateUtil;
import cn.gallatec.ott.vo.StatisticsReqVO;

import com.alibaba.fastjson.JSONObject;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class DailyReportServiceImpl implements DailyReportService {

    private static final Logger log = LoggerFactory.getLogger(DailyReportServiceImpl.class);

    @Autowired
    private DailyReportRepository dailyReportRepository;

    @Autowired
    private ChannelRepository channelRepository;

    @Autowired
    private ProductRepository productRepository;

    @Autowired
    private OrderRepo orderRepo;

    @Autowired
    private MemberEventRepository memberEventRepository;


    @Autowired
    private AuthRepo authRepo;


    @Autowired
    private FirstLoginRepository firstLoginRepository;

    @Override
    public void save(DailyReport dailyReport) {
        // Logs the failure and rethrows the same exception, so callers still see it.
        try {
            dailyReportRepository.save(dailyReport);
        }catch (Exception e){
            e.printStackTrace();
            log.error(e.getMessage());
            throw e;
        }

    }

    /**
     * Runs each aggregate query once for the day and then loops over channels. The loop looks up
     * each channel's products and per-channel figures one at a time, so the query count grows with
     * the number of channels.
     */
    @Override
    public ApiResult dailyReport(String day) {
        // 查询订单数量
        List<Map<String, Object>> orderCount = orderRepo.orderCount(BaseConstant.ORDER_BIZ_CODE, DateUtil.formatPreDayStartTime(day), DateUtil.formatPreDayEndTime(day));
        log.info("dailyReport order count info : {}", JSONObject.toJSONString(orderCount));
        // Maps a product id, as a string, to its order count. If the query returned the same pid
        // twice, the later row would win.
        Map<String, Integer> productOrderCount = new HashMap<>();
        orderCount.forEach(countInfo -> {
            productOrderCount.put(countInfo.get("pid").toString(), NumberUtils.createInteger(countInfo.get("count").toString()));
            log.info("dailyReport order pid：{},count:{}", countInfo.get("pid").toString(), countInfo.get("count").toString());
        });

        log.info("product order count info : {}", JSONObject.toJSONString(productOrderCount));

        // 查询vv信息
        List<Object[]> vvObj = memberEventRepository.dailyVv(day);
        Map<String, Integer> vvMap = new HashMap<>();
        vvObj.forEach(p -> {
            // Each row holds the count at index 0 and the channel code at index 1; the uv rows
            // below use the same layout.
            vvMap.put(p[1].toString(), NumberUtils.createInteger(p[0].toString()));
        });

        // 查询uv信息
        List<Object[]> uvObj = memberEventRepository.dailyUv(day);
        Map<String, Integer> uvMap = new HashMap<>();
        uvObj.forEach(u -> {
            uvMap.put(u[1].toString(), NumberUtils.createInteger(u[0].toString()));
        });



        // 查询channel
        Product product = null;
        List<DailyReport> dailyReportList = new ArrayList<>();
        // Only channels with NORMAL status get a report row; a channel missing from the uv or vv
        // results gets 0.
        List<Channel> channelList = channelRepository.getAllByStatus(BaseStatusEnum.NORMAL);
        for (Channel channel : channelList) {
            DailyReport dailyReport = new DailyReport();
            dailyReport.setDay(day);
            Integer uv = uvMap.getOrDefault(channel.getCode(), 0);
            dailyReport.setUv(uv);
            Integer vv = vvMap.getOrDefault(channel.getCode(), 0);
            dailyReport.setVv(vv);
            dailyReport.setChannel(channel.getCode());
            dailyReport.setChannelName(channel.getName());
            // Each channel is looked up for its MONTH, YEAR and CONSECUTIVE_MONTH products in
            // turn. A channel with no product of a pay type counts 0 orders for it.
            product = productRepository.findByChannelCodeAndPayType(channel.getCode(),PayTypeEnum.MONTH);
            int monthCount = 0;
            if (product != null) {
                // The id is turned into a string to match the pid keys built from the order query.
                monthCount = productOrderCount.getOrDefault(product.getId().toString(), 0);

            }
            dailyReport.setMonthlyPayment(monthCount);


            product = productRepository.findByChannelCodeAndPayType(channel.getCode(),PayTypeEnum.YEAR);
            int yearCount = 0;
            if (product != null) {
                yearCount = productOrderCount.getOrDefault(product.getId().toString(), 0);
            }
            dailyReport.setYearlyPayment(yearCount);


            // 查询连续包月产品
            product = productRepository.findByChannelCodeAndPayType(channel.getCode(), PayTypeEnum.CONSECUTIVE_MONTH);
            int consecutiveCount = 0;
            if (product != null) {
                consecutiveCount = productOrderCount.getOrDefault(product.getId().toString(), 0);

            }
            dailyReport.setConsecutiveMonthly(consecutiveCount);


            // 付费总数
            int totalCount = monthCount + yearCount + consecutiveCount;
            dailyReport.setTotalPayment(totalCount);
            // 包年转化率
            dailyReport.setYearlyConversion(percent(yearCount, totalCount));

            // 包月转化率
            dailyReport.setMonthlyConversion(percent(monthCount, totalCount));

            // 连续包月转化率
            dailyReport.setConsecutiveConversion(percent(consecutiveCount, totalCount));

            // vip用户量
            Integer vipCount = 0;
            List<String> dailyUser = memberEventRepository.dailyUser(day, channel.getCode());
            // The VIP count is only queried when the channel had users that day; otherwise it
            // stays 0.
            if(!CollectionUtils.isEmpty(dailyUser)){
                vipCount = authRepo.userBuyCountByBizCode(dailyUser, DateUtil.StrToDate(DateUtil.formatPreDayStartTime(day)));
            }

            dailyReport.setVipUv(vipCount);

            // 非vip用户量
            int waitVipUv =uv-vipCount;
            dailyReport.setWaitVipUv(waitVipUv);
            // vip占比
            dailyReport.setVipProportion(percent(vipCount, uv));
            // 总转化率
            dailyReport.setTotalConversion(percent(totalCount, waitVipUv));
            // 总播放量
            Integer playCount = memberEventRepository.getActionCount(day,ActionEnum.VIDEO.getAction(),channel.getCode());
            dailyReport.setTotalPlay(playCount);

            // 人均播放量
            dailyReport.setPerCapitaPlay(division(playCount,uv));

            // 首开量
            Integer userCount = firstLoginRepository.getUserCount(day, channel.getCode());
            dailyReport.setTotalFirstLogin(userCount);

            dailyReportList.add(dailyReport);
        }
        // No normal channels means no rows, and the call reports NOT_FOUND instead of an empty
        // list.
        if(dailyReportList.size()==0){
            return ApiResult.error(ApiCode.NOT_FOUND);
        }
        // Rows are stored only when none exist yet for this day, so a repeat run returns fresh
        // figures but leaves the stored ones unchanged.
        List<DailyReport> isSave = dailyReportRepository.findByDay(day);
        if(CollectionUtils.isEmpty(isSave)){
            dailyReportRepository.saveAll(dailyReportList);
        }
        return ApiResult.ok(dailyReportList);
    }


    /**
     * Returns "0.00%" when either side is 0, which covers division by zero. Otherwise it caps the
     * ratio at 1 and rounds half-up to two places, so 1 of 3 gives 0.3333 and "33.33%".
     */
    private String percent(int numerator, int denominator) {
        if (numerator == 0 || denominator == 0) {
            return "0.00%";
        }
        Double ratio = (numerator * 1.0) / (denominator * 1.0);
        if(ratio>1){
            ratio=1.0;
        }
        DecimalFormat df = new DecimalFormat("0.00%");
        df.setMaximumFractionDigits(2);
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(ratio);
    }

    /**
     * Returns "0" without decimals when either side is 0. Otherwise it divides as float and
     * formats to two decimals.
     */
    private String division(int numerator, int denominator) {
        if (numerator==0||denominator==0){
            return "0";
        }

        float num = (float)numerator/denominator;
        DecimalFormat df = new DecimalFormat("0.00");
        return df.format(num);
    }

    @Override
    public ApiResult statistics(StatisticsReqVO statisticsReqVO) {
        // Passes the channel and the start and end dates straight to the repository, with no
        // checks on them.
        List<DailyReport> statistics = dailyReportRepository.getDailyReport(statisticsReqVO.getChannel(),statisticsReqVO.getStartDate(),statisticsReqVO.getEndDate());
        return ApiResult.ok(statistics);
    }
}
