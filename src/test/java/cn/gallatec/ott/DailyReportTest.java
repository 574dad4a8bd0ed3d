/*
 * Integration tests for the per-channel daily report. One test builds a day of activity on a fresh
 * channel and checks each figure, the empty-channel case, the saved row count and the date-range
 * query. The other checks the answer when no channel has status 1. Activity goes through the real
 * services, and the report is built only after the events are visible.
 */
package cn.gallatec.ott;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.gallatec.ott.entity.DailyReport;
import cn.gallatec.ott.entity.Product;
import cn.gallatec.ott.entity.Topic;
import cn.gallatec.ott.entity.TopicRelation;
import cn.gallatec.ott.enums.DeviceTypeEnum;
import cn.gallatec.ott.enums.FreeEnum;
import cn.gallatec.ott.enums.PayTypeEnum;
import cn.gallatec.ott.enums.ProductTypeEnum;
import cn.gallatec.ott.repository.ChannelRepository;
import cn.gallatec.ott.repository.ProductRepository;
import cn.gallatec.ott.service.DailyReportService;
import cn.gallatec.ott.service.OrderService;
import cn.gallatec.ott.service.TopicService;
import cn.gallatec.ott.util.DateUtil;
import cn.gallatec.ott.vo.StatisticsReqVO;
import cn.gallatec.ott.vo.order.CreateOrderResp;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class DailyReportTest extends IntegrationTest {

    @Autowired
    private DailyReportService dailyReportService;

    @Autowired
    private OrderService orderService;

    @Autowired
    private TopicService topicService;

    @Autowired
    private ChannelRepository channelRepository;

    @Autowired
    private ProductRepository productRepository;

    /**
     * Picks one channel's row from a report list; get() throws if that channel has no row.
     */
    private DailyReport row(List<DailyReport> reports, String channel) {
        return reports.stream().filter(r -> channel.equals(r.getChannel())).findFirst().get();
    }

    @Test
    void dailyReportPerChannelSavedOnce() throws InterruptedException {
        String today = DateUtil.getDateStr();
        String channel = OrderTest.channel(channelRepository, unique("rep"), 0).getCode();
        String quiet = OrderTest.channel(channelRepository, unique("quiet"), 0).getCode();
        Product month = OrderTest.product(productRepository, null, channel, PayTypeEnum.MONTH, 30, 1);
        Product year = OrderTest.product(productRepository, null, channel, PayTypeEnum.YEAR, 300, 2);
        // The payer buys the month product and the year product, each marked paid through
        // updateOrder; the viewer plays a free video twice.
        String payer = login(loginReq(channel, unique("dev"))).getMember().getUid();
        String viewer = login(loginReq(channel, unique("dev"))).getMember().getUid();
        for (Product product : Arrays.asList(month, year)) {
            CreateOrderResp order = (CreateOrderResp) orderService.create(OrderTest.orderReq(payer, channel, product.getId(), ProductTypeEnum.VIP)).getData();
            orderService.updateOrder(order.getOrderId(), "third");
        }
        Topic topic = new Topic();
        topic.setTitle("report");
        topic = (Topic) topicService.saveTopic(topic).getData();
        TopicRelation video = new TopicRelation();
        video.setTopicId(topic.getId());
        video.setTargetContent("http://v/report");
        video.setFree(FreeEnum.FREE);
        video = (TopicRelation) topicService.saveTopicRelation(video).getData();
        topicService.getVideo(viewer, DeviceTypeEnum.TV, channel, video.getId());
        topicService.getVideo(viewer, DeviceTypeEnum.TV, channel, video.getId());
        // A start-screen visit from a new device adds one first login on the channel.
        rest.getForObject("/channel/" + channel + "/" + unique("dev"), String.class);
        // Polls until the channel has four member_event rows, so the report is built after them.
        await(() -> count("select count(*) from member_event where channel = ?", channel) == 4);

        DailyReport report = row((List<DailyReport>) dailyReportService.dailyReport(today).getData(), channel);
        // Each ratio equals its count over uv 2: monthly 1 / 2 = 50.00%, VIP uv 1 / 2 = 50.00%,
        // total payments 2 / 2 = 100.00%, plays 2 / 2 = 1.00.
        assertEquals("4 2 1 1 0 2", report.getVv() + " " + report.getUv() + " " + report.getMonthlyPayment() + " "
                + report.getYearlyPayment() + " " + report.getConsecutiveMonthly() + " " + report.getTotalPayment());
        assertEquals("50.00% 50.00% 0.00%", report.getMonthlyConversion() + " " + report.getYearlyConversion() + " " + report.getConsecutiveConversion());
        assertEquals("1 1 50.00% 100.00%", report.getVipUv() + " " + report.getWaitVipUv() + " " + report.getVipProportion() + " " + report.getTotalConversion());
        assertEquals("2 1.00 1", report.getTotalPlay() + " " + report.getPerCapitaPlay() + " " + report.getTotalFirstLogin());
        // A channel with no activity gives 0 and 0.00% rather than an error; dailyReport runs a
        // second time here.
        DailyReport empty = row((List<DailyReport>) dailyReportService.dailyReport(today).getData(), quiet);
        assertEquals("0 0 0.00% 0.00% 0", empty.getUv() + " " + empty.getVv() + " " + empty.getVipProportion() + " " + empty.getTotalConversion() + " " + empty.getPerCapitaPlay());

        // After two runs for today there is exactly one saved row for each channel whose status
        // column is 1.
        int saved = count("select count(*) from daily_report where day = ?", today);
        assertEquals(count("select count(*) from channel where status = 1"), saved);
        StatisticsReqVO req = new StatisticsReqVO();
        req.setChannel(channel);
        req.setStartDate(today);
        req.setEndDate(today);
        assertEquals(4, ((List<DailyReport>) dailyReportService.statistics(req).getData()).get(0).getVv());

        // A row dated 2000-01-01 falls outside a today-only range, but a range starting 1999-12-31
        // includes it, so 2 rows come back.
        DailyReport old = new DailyReport();
        old.setChannel(channel);
        old.setDay("2000-01-01");
        dailyReportService.save(old);
        req.setStartDate("1999-12-31");
        assertEquals(2, ((List<DailyReport>) dailyReportService.statistics(req).getData()).size());
    }

    @Test
    void noNormalChannelNoReport() {
        // Moving every status-1 channel to 9 leaves none to report on, which gives 404; the
        // finally block moves them back even if the assertion fails.
        jdbc.update("update channel set status = 9 where status = 1");
        try {
            assertEquals(404, dailyReportService.dailyReport(DateUtil.getDateStr()).getCode());
        } finally {
            jdbc.update("update channel set status = 1 where status = 9");
        }
    }
}
