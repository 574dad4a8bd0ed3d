package cn.gallatec.ott;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.gallatec.ott.entity.ContinuousOrder;
import cn.gallatec.ott.enums.PayStatusEnum;
import cn.gallatec.ott.enums.PayTypeEnum;
import cn.gallatec.ott.repository.ChannelRepository;
import cn.gallatec.ott.repository.ContinuousOrderRepository;
import cn.gallatec.ott.repository.ProductRepository;
import cn.gallatec.ott.service.OrderService;
import cn.gallatec.ott.util.DateUtil;
import cn.gallatec.ott.vo.order.CreateOrderReq;
import cn.gallatec.ott.vo.order.CreateOrderResp;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.DigestUtils;

import standin.StandInServer;

class ContinuousOrderTest extends IntegrationTest {

    @Autowired
    private OrderService orderService;

    @Autowired
    private ChannelRepository channelRepository;

    @Autowired
    private ProductRepository productRepository;

    @Autowired
    private ContinuousOrderRepository continuousOrderRepository;

    /**
     * The createSignAndCancel checks show 25 and 1 as the price and the first-month price. With a
     * null id, that test reads the id back by channel and pay type.
     */
    private String channel(Long productId) {
        String channel = OrderTest.channel(channelRepository, unique("ch"), 0).getCode();
        OrderTest.product(productRepository, productId, channel, PayTypeEnum.CONSECUTIVE_MONTH, 25, 1);
        return channel;
    }

    private CreateOrderReq req(String channel, Long productId) {
        CreateOrderReq req = OrderTest.orderReq(uid(), channel, productId, null);
        req.setFirstMonth(true);
        return req;
    }

    /**
     * Signing with a unique contract id marks the order paid; opTime is then overwritten through
     * update, so the test picks the day a run sees as due.
     */
    private ContinuousOrder order(String channel, Long productId, boolean signed, String opTime) {
        Long id = Long.valueOf(((CreateOrderResp) orderService.createContinuousOrder(req(channel, productId)).getData()).getOrderId());
        if (signed) {
            orderService.updateContinuousOrder(id, "buyer", "salt", unique("contract"));
        }
        ContinuousOrder order = continuousOrderRepository.find(id);
        order.setOpTime(opTime);
        return continuousOrderRepository.update(order);
    }

    /**
     * Renewals point to their source through original_order_no, which holds the id's decimal text.
     */
    private int renewals(ContinuousOrder order) {
        return count("select count(*) from continuous_order where original_order_no = ?", order.getId() + "");
    }

    @Test
    void createSignAndCancel() {
        String channel = channel(null);
        Long productId = productRepository.findByChannelCodeAndPayType(channel, PayTypeEnum.CONSECUTIVE_MONTH).getId();
        CreateOrderReq req = req(channel, productId);
        CreateOrderResp resp = (CreateOrderResp) orderService.createContinuousOrder(req).getData();
        // A new order starts UNPAID and does not make the user VIP.
        assertEquals(25L, resp.getPrice());
        assertEquals(1L, resp.getFirstMonthPrice());
        Long id = Long.valueOf(resp.getOrderId());
        assertEquals(PayStatusEnum.UNPAID, continuousOrderRepository.find(id).getStatus());
        assertFalse(vip(req.getUid()));

        // Signing sets SUCCESS and an opTime 30 days ahead, stores the buyer, salt and contract
        // id, and makes the user VIP; an unknown id gives 510.
        assertEquals(200, orderService.updateContinuousOrder(id, "buyer", "salt", "contract").getCode());
        ContinuousOrder order = continuousOrderRepository.find(id);
        assertEquals(PayStatusEnum.SUCCESS, order.getStatus());
        assertEquals(LocalDate.now().plusDays(30).toString(), order.getOpTime());
        assertEquals("buyer|salt|contract", order.getBuyer() + "|" + order.getSalt() + "|" + order.getContractId());
        assertTrue(vip(req.getUid()));
        assertEquals(510, orderService.updateContinuousOrder(-1L, "buyer", "salt", "contract").getCode());

        // Cancelling sets the order back to UNPAID; an unknown id gives 300. Creating with an
        // unknown product gives 404, an unknown channel 704 and a null channel 400.
        assertEquals(200, orderService.cancelContinuousOrder(id).getCode());
        assertEquals(PayStatusEnum.UNPAID, continuousOrderRepository.find(id).getStatus());
        assertEquals(300, orderService.cancelContinuousOrder(-1L).getCode());

        assertEquals(404, orderService.createContinuousOrder(req(channel, -1L)).getCode());
        assertEquals(704, orderService.createContinuousOrder(req(unique("none"), productId)).getCode());
        assertEquals(400, orderService.createContinuousOrder(req(null, productId)).getCode());
    }

    /**
     * Of three orders, only the signed one due today is renewed; the one due tomorrow and the
     * unsigned one get no renewal rows.
     */
    @Test
    void youkuRenewsOnlySignedOrdersDueToday() {
        String channel = channel(100067L);
        String today = DateUtil.getDateStr();
        ContinuousOrder due = order(channel, 100067L, true, today);
        ContinuousOrder later = order(channel, 100067L, true, LocalDate.now().plusDays(1).toString());
        ContinuousOrder unsigned = order(channel, 100067L, false, today);

        orderService.continuousOrder();
        assertEquals(1, renewals(due));
        assertEquals(0, renewals(later) + renewals(unsigned));
        ContinuousOrder sub = continuousOrderRepository.findAll().stream()
                .filter(o -> (due.getId() + "").equals(o.getOriginalOrderNo())).findFirst().get();
        // The authpay call sends the renewal's id as order_no and the source id as
        // original_order_no; after the run the source order reads UNPAID.
        JSONObject top = StandInServer.lastRequest("/top/router/rest");
        assertEquals("youku.ott.pay.order.authpay", top.getString("method"));
        assertEquals(sub.getId() + "", top.getString("order_no"));
        assertEquals(due.getId() + "", top.getString("original_order_no"));
        assertEquals(PayStatusEnum.UNPAID, continuousOrderRepository.find(due.getId()).getStatus());

        // With authPayUrl pointed at an unreachable port, the renewal row is still written; the
        // field is restored before the assertion.
        ContinuousOrder unreachable = order(channel, 100067L, true, today);
        Object authPayUrl = ReflectionTestUtils.getField(orderService, "authPayUrl");
        ReflectionTestUtils.setField(orderService, "authPayUrl", "http://127.0.0.1:1");
        orderService.continuousOrder();
        ReflectionTestUtils.setField(orderService, "authPayUrl", authPayUrl);
        assertEquals(1, renewals(unreachable));
    }

    /**
     * The continuousDangBeiOrder run sends the due order's contract id and the product price 25 as
     * text.
     */
    @Test
    void dangBeiRenewsWithTheContractAndSalt() {
        ContinuousOrder due = order(channel(10002L), 10002L, true, DateUtil.getDateStr());
        orderService.continuousDangBeiOrder();
        assertEquals(1, renewals(due));
        JSONObject request = StandInServer.lastRequest("/dangbei/authPay");
        assertEquals(due.getContractId(), request.getString("contractId"));
        assertEquals("25", request.getString("price"));
    }

    /**
     * Signing with WXPAY returns a PNG data-URI QR code and a notify URL carrying skyContractNo;
     * the contract sync request carries contractType 1.
     */
    @Test
    void chuangWeiContractPayAndAutoDeduct() {
        String channel = channel(1001104L);
        CreateOrderReq req = req(channel, 1001104L);
        req.setPayType("WXPAY");
        Map<String, String> signed = (Map<String, String>) orderService.sign(req).getData();
        assertTrue(signed.get("QRCode").startsWith("data:image/png;base64,"));
        assertTrue(signed.get("notify").contains("&skyContractNo=SKY"));
        JSONObject contract = StandInServer.lastRequest("/chuangwei/contract/sync");
        assertEquals("1", contract.getString("contractType"));
        // The sign is rebuilt as the MD5 hex of every other parameter, sorted by key, joined as
        // k=v& and followed by the app key; a=1 and b=2 give a=1&b=2&key=... before hashing.
        TreeMap<String, Object> params = new TreeMap<>(contract);
        String sign = (String) params.remove("sign");
        StringBuilder text = new StringBuilder();
        params.forEach((k, v) -> text.append(k).append('=').append(v).append('&'));
        assertEquals(DigestUtils.md5DigestAsHex((text + "key=chuangwei-app-key").getBytes(StandardCharsets.UTF_8)), sign);

        // The order's id must match the orderNo sent to order sync; without a uid, chuangweiCreate
        // gives 701.
        Map<String, String> pay = (Map<String, String>) orderService.chuangweiCreate(req).getData();
        assertTrue(pay.get("QRCode").startsWith("data:image/png;base64,"));
        assertEquals(pay.get("orderId"), StandInServer.lastRequest("/chuangwei/order/sync").getString("orderNo"));
        req.setUid(null);
        assertEquals(701, orderService.chuangweiCreate(req).getCode());

        // The continuousChuangWeiOrder run renews the due signed order and sends its contract id
        // as contractNo to autoDeduct.
        ContinuousOrder due = order(channel, 1001104L, true, DateUtil.getDateStr());
        orderService.continuousChuangWeiOrder();
        assertEquals(1, renewals(due));
        assertEquals(due.getContractId(), StandInServer.lastRequest("/chuangwei/autoDeduct").getString("contractNo"));
    }
}
