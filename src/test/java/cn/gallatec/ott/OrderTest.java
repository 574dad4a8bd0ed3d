/*
 * Exercises OrderService end to end. It covers product lists and prices inside sale windows, VIP
 * and course orders, payment callbacks, purchase tokens, vouchers, pay QR codes, order history and
 * orders synced from partner channels. The static helpers save channels, products and order
 * requests, and course, onSale and create build on them. Payment goes through updateOrder or
 * updateEfunPayOrder. The tests then read back order_info, voucher and voucher_log rows, and check
 * VIP status. RequestContextHolder binds a request to the thread, so noRequest clears it after
 * each test; otherwise the mocked forwarded header of the QR test would reach later tests on the
 * same thread.
 */
package cn.gallatec.ott;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.gallatec.ott.entity.Channel;
import cn.gallatec.ott.entity.Course;
import cn.gallatec.ott.entity.Member;
import cn.gallatec.ott.entity.OrderInfo;
import cn.gallatec.ott.entity.Product;
import cn.gallatec.ott.enums.BaseStatusEnum;
import cn.gallatec.ott.enums.OrderTypeEnum;
import cn.gallatec.ott.enums.PayStatusEnum;
import cn.gallatec.ott.enums.PayTypeEnum;
import cn.gallatec.ott.enums.ProductTypeEnum;
import cn.gallatec.ott.enums.SyncStatusEnum;
import cn.gallatec.ott.repository.ChannelRepository;
import cn.gallatec.ott.repository.CourseRepository;
import cn.gallatec.ott.repository.MemberRepository;
import cn.gallatec.ott.repository.OrderInfoRepository;
import cn.gallatec.ott.repository.ProductRepository;
import cn.gallatec.ott.repository.VoucherRepository;
import cn.gallatec.ott.service.OrderService;
import cn.gallatec.ott.util.BaseConstant;
import cn.gallatec.ott.util.DateUtil;
import cn.gallatec.ott.vo.MemberLoginReq;
import cn.gallatec.ott.vo.MemberLoginResp;
import cn.gallatec.ott.vo.order.CoursePriceVO;
import cn.gallatec.ott.vo.order.CreateOrderReq;
import cn.gallatec.ott.vo.order.CreateOrderResp;
import cn.gallatec.ott.vo.order.MemberOrderHistoryVO;
import cn.gallatec.ott.vo.order.MemberProductVO;
import cn.gallatec.ott.vo.order.SyncOrderVO;

import com.alibaba.fastjson.JSON;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import standin.StandInServer;

class OrderTest extends IntegrationTest {

    @Autowired
    private OrderService orderService;

    @Autowired
    private ChannelRepository channelRepository;

    @Autowired
    private ProductRepository productRepository;

    @Autowired
    private CourseRepository courseRepository;

    @Autowired
    private OrderInfoRepository orderInfoRepository;

    @Autowired
    private VoucherRepository voucherRepository;

    @Autowired
    private MemberRepository memberRepository;

    @AfterEach
    void noRequest() {
        RequestContextHolder.resetRequestAttributes();
    }

    /**
     * Saves a channel with status NORMAL and the given pay type. The QR test uses 5; the other
     * tests use 0.
     */
    static Channel channel(ChannelRepository channelRepository, String code, int payType) {
        Channel channel = new Channel();
        channel.setCode(code);
        channel.setName("channel " + code);
        channel.setStatus(BaseStatusEnum.NORMAL);
        channel.setPayType(payType);
        return channelRepository.save(channel);
    }

    /**
     * Saves a NORMAL product at the given price, with an original price of twice that and a
     * first-month price of 1. YEAR products last 365 days and every other pay type 31. For
     * example, a MONTH product at 30 gets an original price of 60, which the history test reads
     * back.
     */
    static Product product(ProductRepository productRepository, Long id, String channel, PayTypeEnum payType, long price, int sort) {
        Product product = new Product();
        product.setId(id);
        product.setChannelCode(channel);
        product.setTitle(payType + " VIP");
        product.setPayType(payType);
        product.setPrice(price);
        product.setOriginalPrice(price * 2);
        product.setFirstMonthPrice(1L);
        product.setDays(payType == PayTypeEnum.YEAR ? 365 : 31);
        product.setSort(sort);
        product.setStatus(BaseStatusEnum.NORMAL);
        return productRepository.save(product);
    }

    static CreateOrderReq orderReq(String uid, String channel, Long productId, ProductTypeEnum type) {
        CreateOrderReq req = new CreateOrderReq();
        req.setUid(uid);
        req.setChannel(channel);
        req.setProductId(productId);
        req.setProductType(type);
        return req;
    }

    /**
     * Saves a course under a unique code. Per the tests below, its voucher amount is credited to
     * the buyer once the course is paid.
     */
    private Course course(long price, long voucher) {
        Course course = new Course();
        course.setCode(unique("course"));
        course.setTitle("course");
        course.setSubTitle("course sub");
        course.setPrice(price);
        course.setOriginPrice(price * 2);
        course.setVoucher(voucher);
        return courseRepository.save(course);
    }

    private CreateOrderResp create(CreateOrderReq req) {
        return (CreateOrderResp) orderService.create(req).getData();
    }

    /**
     * Saves a product, then gives it a sale price 10 below its price. The sale window runs from
     * today plus startDay to today plus endDay, as ISO dates. For example, price 300 with -1 and 0
     * sells at 290 from yesterday through today.
     */
    private Product onSale(String channel, PayTypeEnum payType, long price, int sort, int startDay, int endDay) {
        Product product = product(productRepository, null, channel, payType, price, sort);
        product.setSalePrice(price - 10);
        product.setStartDate(LocalDate.now().plusDays(startDay).toString());
        product.setEndDate(LocalDate.now().plusDays(endDay).toString());
        return productRepository.save(product);
    }

    @Test
    void productsPricesInsideTheSaleWindowAndTheVoucher() {
        String channel = unique("ch");
        String uid = uid();
        // There are three windows. YEAR runs from yesterday to today, which is open. MONTH ended
        // yesterday, which is closed. CONSECUTIVE_MONTH starts tomorrow, which is not open yet.
        Product year = onSale(channel, PayTypeEnum.YEAR, 300, 2, -1, 0);
        onSale(channel, PayTypeEnum.MONTH, 30, 1, -9, -1);
        onSale(channel, PayTypeEnum.CONSECUTIVE_MONTH, 25, 3, 1, 9);

        MemberProductVO vo = (MemberProductVO) orderService.memberProduct(channel, uid).getData();
        // Products are expected in sort order 1, 2, 3, with only the open window swapping in its
        // sale price, giving 30, 290, 25. No voucher is shown yet.
        assertEquals(Arrays.asList(30L, 290L, 25L), vo.getProductList().stream().map(Product::getPrice).collect(Collectors.toList()));
        assertNull(vo.getVoucher());

        Course course = course(99, 50);
        // The course is bought on a separate channel and paid through updateOrder. Its voucher of
        // 50 then shows up in memberProduct for the first channel.
        String orderId = create(orderReq(uid, channel(channelRepository, unique("ch"), 0).getCode(), course.getId(), ProductTypeEnum.COURSE)).getOrderId();
        orderService.updateOrder(orderId, "third");
        assertEquals(50L, ((MemberProductVO) orderService.memberProduct(channel, uid).getData()).getVoucher().getAmount());

        // coursePrice pairs the course with the channel's YEAR product and the voucher. It gives
        // an auth time more than 364 days ahead. An unknown course id gives 404.
        CoursePriceVO price = (CoursePriceVO) orderService.coursePrice(channel, course.getId(), uid).getData();
        assertEquals(course.getId(), price.getCourse().getId());
        assertEquals(year.getId(), price.getProduct().getId());
        assertEquals(50L, price.getVoucher().getAmount());
        assertTrue(price.getAuthTime().after(DateUtil.addDays(new Date(), 364)));
        assertEquals(404, orderService.coursePrice(channel, -1L, uid).getCode());
    }

    @Test
    void vipOrderIsPaidOnlyThroughTheCallbackOnce() {
        String channel = channel(channelRepository, unique("ch"), 0).getCode();
        Product month = product(productRepository, null, channel, PayTypeEnum.MONTH, 30, 1);
        String uid = uid();
        // A new month order costs the product price, 30. It has a null pay status, and the member
        // is not VIP yet.
        CreateOrderResp resp = create(orderReq(uid, channel, month.getId(), ProductTypeEnum.VIP));
        assertEquals(30L, resp.getPrice());
        assertEquals(channel, resp.getChannel().getCode());
        OrderInfo orderInfo = orderInfoRepository.find(resp.getOrderId());
        assertEquals(ProductTypeEnum.VIP, orderInfo.getProductType());
        assertNull(orderInfo.getPayStatus());
        assertFalse(vip(uid));

        // The callback marks the order SUCCESS and UPDATED, makes the member VIP, and sets the
        // iaas order status to "2". Repeating the callback, or calling the other pay callback,
        // still returns 200.
        assertEquals(200, orderService.updateOrder(resp.getOrderId(), "third-1").getCode());
        orderInfo = orderInfoRepository.find(resp.getOrderId());
        assertEquals(PayStatusEnum.SUCCESS, orderInfo.getPayStatus());
        assertEquals(SyncStatusEnum.UPDATED, orderInfo.getSyncStatus());
        assertTrue(vip(uid));
        Map<String, Object> iaasOrder = JSON.parseObject(JSON.toJSONString(orderService.iaasOrderInfo(resp.getOrderId()).getData()));
        assertEquals("2", String.valueOf(iaasOrder.get("status")));
        assertEquals(200, orderService.updateOrder(resp.getOrderId(), "third-1").getCode());
        assertEquals(200, orderService.updateEfunPayOrder(resp.getOrderId()).getCode());

        // An unknown channel gives 704, and a null product id gives 400. An unknown order sent to
        // updateEfunPayOrder gives 701.
        assertEquals(704, orderService.create(orderReq(uid, unique("none"), month.getId(), ProductTypeEnum.VIP)).getCode());
        assertEquals(400, orderService.create(orderReq(uid, channel, null, ProductTypeEnum.VIP)).getCode());
        assertEquals(701, orderService.updateEfunPayOrder("no-such-order").getCode());
    }

    @Test
    void purchaseTokenIsUsedOnce() {
        String channel = channel(channelRepository, unique("ch"), 0).getCode();
        Product month = product(productRepository, null, channel, PayTypeEnum.MONTH, 30, 1);
        String uid = uid();
        String first = create(orderReq(uid, channel, month.getId(), ProductTypeEnum.VIP)).getOrderId();
        String second = create(orderReq(uid, channel, month.getId(), ProductTypeEnum.VIP)).getOrderId();
        String token = unique("token");

        // Two unpaid orders share one token. The first payment stores the token and marks its
        // order paid. The second call with the same token returns 200 but leaves its order unpaid.
        orderService.updateOrder(first, "t1", token);
        assertEquals(token, orderInfoRepository.find(first).getPurchaseToken());
        assertEquals(PayStatusEnum.SUCCESS, orderInfoRepository.find(first).getPayStatus());
        assertEquals(200, orderService.updateOrder(second, "t2", token).getCode());
        assertNull(orderInfoRepository.find(second).getPayStatus());
    }

    @Test
    void courseGivesAVoucherThatAYearVipUsesNeverBelowZero() {
        String channel = channel(channelRepository, unique("ch"), 0).getCode();
        Product year = product(productRepository, null, channel, PayTypeEnum.YEAR, 300, 1);
        // A YEAR product at 40 on another channel. It is used later to show that a voucher cannot
        // push a price below zero.
        Product cheap = product(productRepository, null, unique("ch"), PayTypeEnum.YEAR, 40, 1);
        String uid = uid();
        Course course = course(99, 50);

        String courseOrder = create(orderReq(uid, channel, course.getId(), ProductTypeEnum.COURSE)).getOrderId();
        // Paying the course twice credits the voucher only once. The balance is 50, with one type
        // 0 log of 50.
        assertEquals(200, orderService.updateEfunPayOrder(courseOrder).getCode());
        orderService.updateEfunPayOrder(courseOrder);
        assertEquals(50L, voucherRepository.findByUid(uid).getAmount());
        assertEquals(1, count("select count(*) from voucher_log where uid = ? and type = 0 and amount = 50", uid));

        // The year order costs 300 minus the 50 voucher, which is 250, and records 50 as used.
        // Paying it twice debits the voucher once, to 0, leaving one type 1 log.
        CreateOrderResp yearOrder = create(orderReq(uid, channel, year.getId(), ProductTypeEnum.VIP));
        assertEquals(250L, yearOrder.getPrice());
        assertEquals(50L, orderInfoRepository.find(yearOrder.getOrderId()).getUseVoucher());
        orderService.updateOrder(yearOrder.getOrderId(), "third");
        orderService.updateOrder(yearOrder.getOrderId(), "third");
        assertEquals(0L, voucherRepository.findByUid(uid).getAmount());
        assertEquals(1, count("select count(*) from voucher_log where uid = ? and type = 1 and amount = 50", uid));

        // A second course is bought and paid, giving a new voucher of 50. The cheap order then
        // costs max(0, 40 - 50) = 0 and uses 40. It is already SUCCESS at creation, and the
        // balance left is 50 - 40 = 10.
        orderService.updateOrder(create(orderReq(uid, channel, course.getId(), ProductTypeEnum.COURSE)).getOrderId(), "third");
        CreateOrderResp free = create(orderReq(uid, channel, cheap.getId(), ProductTypeEnum.VIP));
        assertEquals(0L, free.getPrice());
        assertEquals(40L, orderInfoRepository.find(free.getOrderId()).getUseVoucher());
        assertEquals(PayStatusEnum.SUCCESS, orderInfoRepository.find(free.getOrderId()).getPayStatus());
        assertEquals(10L, voucherRepository.findByUid(uid).getAmount());
    }

    @Test
    void efunChannelGetsPayQrCodes() {
        // A channel with pay type 5 makes create fetch pay QR codes from StandInServer. The
        // forwarded header lists two addresses, and only the first is expected in the QR request
        // as spbillCreateIp.
        String channel = channel(channelRepository, unique("ch"), 5).getCode();
        Product month = product(productRepository, null, channel, PayTypeEnum.MONTH, 30, 1);
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("X-Forwarded-For", "10.1.2.3, 10.0.0.1");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));

        CreateOrderResp resp = create(orderReq(uid(), channel, month.getId(), ProductTypeEnum.VIP));
        // The first QR link must point at the StandInServer port under /qr/, and the second link
        // must be present.
        assertTrue(resp.getQrCodeWx().startsWith("http://127.0.0.1:18091/qr/"));
        assertNotNull(resp.getQrCodeZfb());
        assertEquals("10.1.2.3", StandInServer.lastRequest("/iaas/pay/qrCode").getString("spbillCreateIp"));
        // An unknown product id on this channel gives null data.
        assertNull(orderService.create(orderReq(uid(), channel, -1L, ProductTypeEnum.VIP)).getData());
    }

    @Test
    void orderHistoryNewestFirstWithItsEndDate() {
        String channel = channel(channelRepository, unique("ch"), 0).getCode();
        Product month = product(productRepository, null, channel, PayTypeEnum.MONTH, 30, 1);
        Product year = product(productRepository, null, channel, PayTypeEnum.YEAR, 300, 2);
        String uid = uid();
        String old = create(orderReq(uid, channel, year.getId(), ProductTypeEnum.VIP)).getOrderId();
        orderService.updateOrder(old, "third");
        // Moves the paid year order's gmt_modified back two years, past its 365 days. History is
        // expected to show it as ABNORMAL.
        jdbc.update("update order_info set gmt_modified = now() - interval 2 year where order_id = ?", old);
        String recent = create(orderReq(uid, channel, month.getId(), ProductTypeEnum.VIP)).getOrderId();
        orderService.updateOrder(recent, "third");
        // This order is left unpaid, so history is expected to hold two entries, not three.
        create(orderReq(uid, channel, month.getId(), ProductTypeEnum.VIP));

        // History is newest first. It starts with the month order, NORMAL, with an original price
        // of 60, then the expired year order. An empty uid gives 400.
        List<MemberOrderHistoryVO> history = (List<MemberOrderHistoryVO>) orderService.memberOrderHistory(uid).getData();
        assertEquals(2, history.size());
        assertEquals(OrderTypeEnum.MONTH, history.get(0).getType());
        assertEquals(BaseStatusEnum.NORMAL, history.get(0).getStatus());
        assertEquals(60L, history.get(0).getOriginalPrice());
        assertEquals(OrderTypeEnum.YEAR, history.get(1).getType());
        assertEquals(BaseStatusEnum.ABNORMAL, history.get(1).getStatus());
        assertEquals(400, orderService.memberOrderHistory("").getCode());
    }

    @Test
    void syncedSkyworthAndTianjinUnicomOrdersGiveVip() {
        // A synced order for a new mobile number on KLXT_SKYWORTH_CHANNEL_CODE creates a member on
        // that channel and makes it VIP.
        SyncOrderVO sync = new SyncOrderVO();
        sync.setMobileNo(mobile());
        sync.setProductId("7");
        sync.setName("skyworth VIP");
        sync.setPrice(30L);
        sync.setTradeNo(unique("trade"));
        sync.setChannelCode(BaseConstant.KLXT_SKYWORTH_CHANNEL_CODE);
        assertEquals(200, orderService.syncOrder(sync).getCode());
        Member member = memberRepository.findByMobileNo(sync.getMobileNo());
        assertEquals(BaseConstant.KLXT_SKYWORTH_CHANNEL_CODE, member.getChannel());
        assertTrue(vip(member.getUid()));

        String userId = unique("unicom");
        // This first call comes before any MONTH product exists for the channel and before any
        // member holds this extra open id. It gives 701.
        assertEquals(701, orderService.createSyncTjUnicomOrder(PayTypeEnum.MONTH, "seq", userId).getCode());
        // Once the product is saved and a partner login ties userId to a member as its extra open
        // id, the sync call makes that member VIP.
        product(productRepository, null, BaseConstant.KLXT_TJ_UNICOM_CHANNEL_CODE, PayTypeEnum.MONTH, 20, 1);
        MemberLoginReq req = loginReq(BaseConstant.KLXT_TJ_UNICOM_CHANNEL_CODE, unique("dev"));
        req.setExtraOpenId(userId);
        String uid = ((MemberLoginResp) memberService.partnerLogin(req).getData()).getMember().getUid();
        assertFalse(vip(uid));
        assertEquals(200, orderService.createSyncTjUnicomOrder(PayTypeEnum.MONTH, unique("seq"), userId).getCode());
        assertTrue(vip(uid));
    }
}
