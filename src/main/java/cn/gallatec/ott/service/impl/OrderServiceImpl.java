/*
 * Prices membership and course products, creates orders in a remote order service through
 * orderRepo, mirrors them locally as OrderInfo or ContinuousOrder rows, and settles them when
 * payment callbacks arrive. One-off orders go from create to createMemberOrder or
 * createCourseOrder, then through fillOrderParam, orderRepo.create and saveOrderInfo. A later
 * updateOrder call marks them paid, syncs the remote order, and then grants or spends course
 * vouchers. Recurring orders are saved as UNPAID ContinuousOrder rows. updateContinuousOrder
 * switches them to SUCCESS with an opTime 30 days ahead, and on that date the batch methods create
 * a remote order and a linked sub-row and request the charge. The listing, creation and signing
 * paths run getPrice first, because it may replace a product's price with its sale price in place.
 */
package cn.gallatec.ott.service.impl;

import cn.gallatec.ott.entity.Channel;
import cn.gallatec.ott.entity.ContinuousOrder;
import cn.gallatec.ott.entity.Course;
import cn.gallatec.ott.entity.Member;
import cn.gallatec.ott.entity.OrderInfo;
import cn.gallatec.ott.entity.Product;
import cn.gallatec.ott.entity.Voucher;
import cn.gallatec.ott.entity.VoucherLog;
import cn.gallatec.ott.enums.BaseStatusEnum;
import cn.gallatec.ott.enums.OrderTypeEnum;
import cn.gallatec.ott.enums.PayStatusEnum;
import cn.gallatec.ott.enums.PayTypeEnum;
import cn.gallatec.ott.enums.ProductTypeEnum;
import cn.gallatec.ott.enums.SyncStatusEnum;
import cn.gallatec.ott.repo.ChuangWeiRepo;
import cn.gallatec.ott.repo.DangBeiRepo;
import cn.gallatec.ott.repo.OrderRepo;
import cn.gallatec.ott.repo.UserRepo;
import cn.gallatec.ott.repository.ChannelRepository;
import cn.gallatec.ott.repository.ContinuousOrderRepository;
import cn.gallatec.ott.repository.CourseRepository;
import cn.gallatec.ott.repository.MemberRepository;
import cn.gallatec.ott.repository.OrderInfoRepository;
import cn.gallatec.ott.repository.ProductRepository;
import cn.gallatec.ott.repository.VoucherLogRepository;
import cn.gallatec.ott.repository.VoucherRepository;
import cn.gallatec.ott.result.ApiCode;
import cn.gallatec.ott.result.ApiResult;
import cn.gallatec.ott.service.OrderService;
import cn.gallatec.ott.util.BaseConstant;
import cn.gallatec.ott.util.DateUtil;
import cn.gallatec.ott.util.IpUtils;
import cn.gallatec.ott.util.QRCodeUtil;
import cn.gallatec.ott.vo.order.CoursePriceVO;
import cn.gallatec.ott.vo.order.CreateOrderReq;
import cn.gallatec.ott.vo.order.CreateOrderResp;
import cn.gallatec.ott.vo.order.EfunPayVO;
import cn.gallatec.ott.vo.order.MemberOrderHistoryVO;
import cn.gallatec.ott.vo.order.MemberProductVO;
import cn.gallatec.ott.vo.order.SyncOrderVO;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.api.ApiException;
import com.taobao.api.DefaultTaobaoClient;
import com.taobao.api.TaobaoClient;
import com.taobao.api.request.YoukuOttPayOrderAuthpayRequest;
import com.taobao.api.response.YoukuOttPayOrderAuthpayResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Service
public class OrderServiceImpl implements OrderService {

  private static final Logger log = LoggerFactory.getLogger(OrderServiceImpl.class);
  /**
   * Free-membership day count, passed as a String into the addDays entries built by giveFreeVip.
   */
  @Value("${gallatec.register.bind.give.free.vip.days}")
  private String memberDays;
  /**
   * Endpoint, key, secret and notify URL for the Taobao client that createAuthPay builds for each
   * renewal.
   */
  @Value("${pay.youku.ott.order.authpay.url}")
  private String authPayUrl;
  @Value("${pay.youku.ott.order.authpay.appKey}")
  private String appKey;
  @Value("${pay.youku.ott.order.authpay.secret}")
  private String secret;
  @Value("${pay.youku.ott.order.authpay.notify.url}")
  private String notifyUrl;
  /**
   * Prefix joined to the QR code paths returned by orderRepo.qrCode in createQrCode.
   */
  @Value("${iaas.pay.qrCode.host}")
  private String payQrCodeHost;
  /**
   * Callback handed to the remote order only when the channel's pay type is EFUN_PAY_TYPE; other
   * channels pass an empty string.
   */
  @Value("${iaas.order.callback.url}")
  private String orderCallbackUrl;

  /**
   * The app id is sent in every ChuangWei request. The key is used by chuangWeiRepo.sign, and the
   * plan id goes into the contract payload built by sign.
   */
  @Value("${pay.chuangwei.app.id}")
  private String chuangweiAppId;
  @Value("${pay.chuangwei.app.key}")
  private String chuangweiAppKey;
  @Value("${pay.chuangwei.contract.plan.id}")
  private String chuangweiContractPlanId;
  /**
   * sign posts contracts to this URL and builds its QR link on chuangweiPlatformContractUrl.
   */
  @Value("${pay.chuangwei.contract.sync.url}")
  private String chuangweiContractSyncUrl;
  @Value("${pay.chuangwei.platform.contract.url}")
  private String chuangweiPlatformContractUrl;
  /**
   * The three contract callbacks and the auto-deduct callback go into the payload built by sign;
   * the pay callback goes into chuangweiCreate's payload.
   */
  @Value("${pay.chuangwei.sign.contract.callback.url}")
  private String chuangweiSignContractCallbackUrl;
  @Value("${pay.chuangwei.cancel.contract.callback.url}")
  private String chuangweiCancelContractCallbackUrl;
  @Value("${pay.chuangwei.first.deduct.callback.url}")
  private String chuangweiFirstDeductCallbackUrl;
  @Value("${pay.chuangwei.auto.deduct.callback.url}")
  private String chuangweiAutoDeductCallbackUrl;
  @Value("${pay.chuangwei.pay.callback.url}")
  private String chuangweiPayCallbackUrl;
  /**
   * chuangweiCreate posts the order to this URL and builds its QR link on chuangweiPayUrl.
   */
  @Value("${pay.chuangwei.order.sync.url}")
  private String chuangweiOrderSyncUrl;
  @Value("${pay.chuangwei.platform.pay.url}")
  private String chuangweiPayUrl;

  /**
   * Channel pay type that turns on the order callback URL and QR code generation in create.
   */
  private static final int EFUN_PAY_TYPE = 5;

  @Autowired
  private CourseRepository courseRepository;
  @Autowired
  private ProductRepository productRepository;
  @Autowired
  private ChannelRepository channelRepository;
  @Autowired
  private OrderInfoRepository orderInfoRepository;
  @Autowired
  private VoucherRepository voucherRepository;
  @Autowired
  private VoucherLogRepository voucherLogRepository;
  @Autowired
  private ContinuousOrderRepository continuousOrderRepository;
  @Autowired
  private OrderRepo orderRepo;
  @Autowired
  private DangBeiRepo dangBeiRepo;
  @Autowired
  private UserRepo userRepo;
  @Autowired
  private MemberRepository memberRepository;
  @Autowired
  private RestTemplate restTemplate;
  @Autowired
  private ChuangWeiRepo chuangWeiRepo;

  @Override
  public ApiResult memberProduct(String channelCode, String uid) {
    // Products come back already sorted. getPrice changes each one in place, so its return value
    // is not needed and the list carries sale prices where they apply.
    List<Product> productList = productRepository.findByChannelCodeAndStatusOrderBySort(channelCode, BaseStatusEnum.NORMAL);
    for (Product obj : productList) {
      getPrice(obj);
    }
    // Only a voucher whose end time is still ahead is found. It is attached only when its amount
    // is positive, so a spent voucher is left out of the response.
    Voucher voucher = voucherRepository.findByUidAndEndTimeAfter(uid, new Date());
    MemberProductVO memberProductVO = new MemberProductVO();
    memberProductVO.setProductList(productList);
    if (!Objects.isNull(voucher) && voucher.getAmount() > 0) {
      memberProductVO.setVoucher(voucher);
    }
    return ApiResult.ok(memberProductVO);
  }

  @Override
  public ApiResult coursePrice(String channel, Long courseId, String uid) {
    // A missing course ends with NOT_FOUND. The product and voucher lookups below may still return
    // null and are passed on as they are.
    Course course = courseRepository.find(courseId);
    if (Objects.isNull(course)) {
      return ApiResult.error(ApiCode.NOT_FOUND);
    }
    // The price shown with a course is the channel's YEAR product, read without getPrice, so no
    // sale price is applied here.
    Product product = productRepository.findByChannelCodeAndPayType(channel, PayTypeEnum.YEAR);
    Voucher voucher = voucherRepository.findByUidAndEndTimeAfter(uid, new Date());
    CoursePriceVO coursePriceVO = new CoursePriceVO();
    coursePriceVO.setCourse(course);
    coursePriceVO.setProduct(product);
    if (!Objects.isNull(voucher) && voucher.getAmount() > 0) {
      coursePriceVO.setVoucher(voucher);
    }
    // Access time shown is one year from now, matching the 365 days createCourseOrder sends for
    // course orders.
    coursePriceVO.setAuthTime(DateUtil.addYears(new Date(), 1));
    return ApiResult.ok(coursePriceVO);
  }

  @Override
  public ApiResult updateOrder(String orderId, String thirdPartOrderId) {
    // Without a local row, the call is only forwarded to the remote order service and its result
    // returned, so orders created elsewhere are still updated there.
    OrderInfo orderInfo = orderInfoRepository.find(orderId);
    if (Objects.isNull(orderInfo)) {
      ApiResult apiResult = orderRepo.update(orderId, thirdPartOrderId);
      return apiResult;
    }
    // Already-paid orders return ok at once, so a repeated callback neither updates the remote
    // order again nor grants or spends vouchers twice.
    if (PayStatusEnum.SUCCESS.equals(orderInfo.getPayStatus())) {
      return ApiResult.ok();
    }
    // The local row is marked paid whether or not the remote update below succeeds. Only the sync
    // status records that success, so a failed remote update leaves the row paid but not UPDATED.
    orderInfo.setPayStatus(PayStatusEnum.SUCCESS);
    ApiResult apiResult = orderRepo.update(orderId, thirdPartOrderId);
    if (apiResult.getSuccess()) {
      orderInfo.setSyncStatus(SyncStatusEnum.UPDATED);
    }
    // A null result from the repository update is treated as failure, and the voucher steps below
    // are then skipped.
    orderInfo = orderInfoRepository.update(orderInfo);
    if (Objects.isNull(orderInfo)) {
      return ApiResult.error(ApiCode.OPERATION_FAIL);
    }
    // Paid course orders grant the course's voucher amount. For course orders, productId holds the
    // course id, as saved by createCourseOrder.
    if (ProductTypeEnum.COURSE.equals(orderInfo.getProductType())) {
      giveVoucher(orderInfo.getUid(), orderInfo.getProductId(), orderId);
    }
    // Only yearly VIP orders that reserved a voucher amount at creation spend it, and they do so
    // now, on payment, rather than when the order was made. Example: a useVoucher of 500 removes
    // 500 from the member's voucher. The create paths in this class always store a non-null
    // amount, so the unboxing in the comparison has a value.
    if (PayTypeEnum.YEAR.equals(orderInfo.getPayType()) && ProductTypeEnum.VIP.equals(orderInfo.getProductType()) && orderInfo.getUseVoucher() > 0) {
      saveUseVoucher(orderInfo.getUid(), orderId, orderInfo.getUseVoucher());
    }
    return ApiResult.ok();
  }

  private void saveUseVoucher(String uid, String orderId, Long useAmount) {
    // A voucher must exist for the uid, since its amount is read without a null check.
    Voucher voucher = voucherRepository.findByUid(uid);
    voucher.setAmount(voucher.getAmount() - useAmount);
    // The log row is saved before the voucher. Type 1 marks a spend, and giveVoucher writes type 0
    // for a grant.
    VoucherLog voucherLog = new VoucherLog();
    voucherLog.setUid(uid);
    voucherLog.setAmount(useAmount);
    voucherLog.setType(1);
    voucherLog.setOrderId(orderId);
    voucherLogRepository.save(voucherLog);
    voucherRepository.update(voucher);
  }

  @Override
  public ApiResult createContinuousOrder(CreateOrderReq createOrderReq) {
    // Channel code and product id are both required. The product is checked before the channel, so
    // a request naming neither an existing product nor an existing channel reports NOT_FOUND.
    if (StringUtils.isBlank(createOrderReq.getChannel()) || Objects.isNull(createOrderReq.getProductId())) {
      return ApiResult.error(ApiCode.PARAMETER_ERROR);
    }
    Product product = productRepository.find(createOrderReq.getProductId());
    if (Objects.isNull(product)) {
      log.info("createContinuousOrder find product is null ! param = {}", JSON.toJSONString(createOrderReq));
      return ApiResult.error(ApiCode.NOT_FOUND);
    }
    Channel channel = channelRepository.findByCode(createOrderReq.getChannel());
    if (Objects.isNull(channel)) {
      return ApiResult.error(ApiCode.NO_CHANNEL);
    }
    // A null response means the remote order could not be created. It is still wrapped in
    // ApiResult.ok, only without a channel.
    CreateOrderResp orderResp = createContinuousMemberOrder(createOrderReq, product);
    if (Objects.nonNull(orderResp)) {
      orderResp.setChannel(channel);
    }
    return ApiResult.ok(orderResp);
  }

  private CreateOrderResp createContinuousMemberOrder(CreateOrderReq createOrderReq, Product product) {
    // getPrice may swap in the sale price before the charged amount is chosen.
    product = getPrice(product);
    Long price = product.getPrice();
    // Consecutive-month products charge firstMonthPrice when the request sets firstMonth to true;
    // a null flag counts as false. Example: price 2500, firstMonthPrice 100 and firstMonth true
    // give a charged amount of 100.
    if (PayTypeEnum.CONSECUTIVE_MONTH.equals(product.getPayType()) && Objects.nonNull(createOrderReq.getFirstMonth()) && createOrderReq.getFirstMonth()) {
      price = product.getFirstMonthPrice();
    }

    // The remote order uses the fixed member product id rather than the product's own id, with
    // type "0" and an empty callback. The channel code is passed twice: once into the auth entry
    // and once to orderRepo.create.
    ApiResult apiResult = orderRepo.create(fillOrderParam(createOrderReq.getUid(), BaseConstant.KLXT_MEMBER_ORDER_PRODUCT_ID,
        price, product.getTitle(), "0", product.getDays(), "",createOrderReq.getChannel()),createOrderReq.getChannel());
    if (!apiResult.getSuccess()) {
      return null;
    }
    // The remote id is read from the "id" key of the result data, which is cast to a String map.
    Map<String, String> data = (Map<String, String>) apiResult.getData();
    String orderId = data.get("id");
    // The local ContinuousOrder row keeps the remote order id, and its own generated id becomes
    // the orderId returned to the caller. updateContinuousOrder and cancelContinuousOrder look
    // rows up by that local id.
    ContinuousOrder continuousOrder = saveContinuousOrder(createOrderReq.getUid(), orderId, product.getId(), price, product.getTitle(), product.getChannelCode());
    CreateOrderResp createOrderResp = new CreateOrderResp();
    createOrderResp.setUid(createOrderReq.getUid());
    createOrderResp.setPid(product.getId());
    createOrderResp.setTitle(product.getTitle());
    // price holds the regular price and firstMonthPrice the amount actually charged, so the two
    // differ only for a first-month order.
    createOrderResp.setPrice(product.getPrice());
    createOrderResp.setFirstMonthPrice(price);
    createOrderResp.setDesc(product.getTitle());
    createOrderResp.setOrderId(continuousOrder.getId() + "");
    return createOrderResp;
  }

  private ContinuousOrder saveContinuousOrder(String uid, String orderId, Long pid, Long price, String title, String channelCode) {
    // New contract rows start UNPAID with no opTime. They become due for renewal only after
    // updateContinuousOrder sets SUCCESS and an opTime. The repository's returned entity is used
    // because callers need its generated id.
    ContinuousOrder continuousOrder = new ContinuousOrder();
    continuousOrder.setUid(uid);
    continuousOrder.setOrderId(orderId);
    continuousOrder.setPrice(price);
    continuousOrder.setProductId(pid);
    continuousOrder.setProductName(title);
    continuousOrder.setChannelCode(channelCode);
    continuousOrder.setStatus(PayStatusEnum.UNPAID);
    continuousOrder = continuousOrderRepository.save(continuousOrder);
    return continuousOrder;
  }

  private void giveVoucher(String uid, Long courseId, String orderId) {
    // A course that cannot be found grants nothing and writes no log row.
    Course course = courseRepository.find(courseId);
    if (Objects.isNull(course)) {
      return;
    }
    Voucher voucher = voucherRepository.findByUid(uid);
    // A member without a voucher gets a new one holding the course's voucher amount.
    if (Objects.isNull(voucher)) {
      voucher = new Voucher();
      voucher.setUid(uid);
      voucher.setEndTime(new Date());
      voucher.setAmount(course.getVoucher());
    } else {
      // For an existing voucher, the amount is reset to the course's amount, and the old balance
      // is added back only if the voucher had not yet expired. Example: an old balance of 300
      // still valid, plus a course worth 200, gives 500; the same voucher already expired gives
      // 200.
      Long oldAmount = voucher.getAmount();
      voucher.setAmount(course.getVoucher());
      if (new Date().before(voucher.getEndTime())) {
        voucher.setAmount(oldAmount + course.getVoucher());
      }
    }
    // In both branches the voucher is valid for one year from now, which also overrides the end
    // time set for a new voucher above.
    voucher.setEndTime(DateUtil.addYears(new Date(), 1));
    voucherRepository.save(voucher);
    // Log type 0 records a grant together with the course id; saveUseVoucher writes type 1 for
    // spends.
    VoucherLog voucherLog = new VoucherLog();
    voucherLog.setUid(uid);
    voucherLog.setAmount(course.getVoucher());
    voucherLog.setType(0);
    voucherLog.setOrderId(orderId);
    voucherLog.setCourseId(courseId);
    voucherLogRepository.save(voucherLog);
  }

  @Override
  public ApiResult create(CreateOrderReq createOrderReq) {
    // Both a non-blank channel code and a product id are required before any lookup.
    if (StringUtils.isBlank(createOrderReq.getChannel()) || Objects.isNull(createOrderReq.getProductId())) {
      return ApiResult.error(ApiCode.PARAMETER_ERROR);
    }
    Channel channel = channelRepository.findByCode(createOrderReq.getChannel());
    if (Objects.isNull(channel)) {
      return ApiResult.error(ApiCode.NO_CHANNEL);
    }
    // Only EFUN_PAY_TYPE channels get the order callback URL; other channels send an empty string.
    String callbackUrl = "";
    if (channel.getPayType() == EFUN_PAY_TYPE) {
      callbackUrl = orderCallbackUrl;
    }
    CreateOrderResp orderResp;
    // Anything not marked COURSE, including a null product type, is created as a member order.
    if (ProductTypeEnum.COURSE.equals(createOrderReq.getProductType())) {
      orderResp = createCourseOrder(createOrderReq, callbackUrl);
    } else {
      orderResp = createMemberOrder(createOrderReq, callbackUrl);
    }
    if (Objects.nonNull(orderResp)) {
      orderResp.setChannel(channel);
    }
    // QR codes are requested only for EFUN channels and only when an order was made. A null order
    // still comes back through ApiResult.ok with no data.
    if (channel.getPayType() == EFUN_PAY_TYPE && Objects.nonNull(orderResp)) {
      createQrCode(orderResp);
    }
    return ApiResult.ok(orderResp);
  }

  private void createQrCode(CreateOrderResp orderResp) {
    // Payment request for the QR service. outTradeNo is the remote order id and totalFee is the
    // price after vouchers, both turned into strings.
    EfunPayVO payVO = new EfunPayVO();
    payVO.setAppCode(BaseConstant.APP_CODE);
    payVO.setBizCode(BaseConstant.ORDER_BIZ_CODE);
    payVO.setOutTradeNo(orderResp.getOrderId());
    payVO.setBody(orderResp.getTitle());
    payVO.setProductId(orderResp.getPid() + "");
    payVO.setSubject(orderResp.getTitle());
    payVO.setTotalFee(orderResp.getPrice() + "");
    payVO.setPayAppChannel("yfklxt");
    // The caller's IP is read from the request bound to the current thread, so this must run while
    // a servlet request is being handled; RequestContextHolder returns null outside one.
    HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
    payVO.setSpbillCreateIp(IpUtils.getIp(request));
    payVO.setUid(orderResp.getUid());
    ApiResult qrCode = orderRepo.qrCode(payVO);
    // A failed or missing result is logged, and the order is returned without QR codes instead of
    // failing the whole request.
    if (Objects.isNull(qrCode) || !qrCode.getSuccess()) {
      log.error("orderService.getQrCode  qrCode={}", qrCode);
      return;
    }
    // Each code is added only when its key is present, as payQrCodeHost followed by the returned
    // value.
    Map<String, String> qrCodeMap = (Map<String, String>) qrCode.getData();
    if (qrCodeMap.containsKey("wxQrCode")) {
      orderResp.setQrCodeWx(payQrCodeHost + qrCodeMap.get("wxQrCode"));
    }
    if (qrCodeMap.containsKey("zfbQrCode")) {
      orderResp.setQrCodeZfb(payQrCodeHost + qrCodeMap.get("zfbQrCode"));
    }
  }

  private CreateOrderResp createMemberOrder(CreateOrderReq createOrderReq, String orderCallbackUrl) {
    Long productId = createOrderReq.getProductId();
    // A missing product gives null. create passes that on as an ok result without data, and
    // chuangweiCreate turns it into DATA_ERROR.
    Product product = productRepository.find(productId);
    if (Objects.isNull(product)) {
      return null;
    }
    product = getPrice(product);
    Long price = product.getPrice();
    Long useVoucherAmount = 0L;
    // Vouchers apply only to YEAR products. The whole live balance is offered, and the amount
    // charged is the price minus that balance, floored at zero.
    if (PayTypeEnum.YEAR.equals(product.getPayType())) {
      Voucher voucher = voucherRepository.findByUidAndEndTimeAfter(createOrderReq.getUid(), new Date());
      if (!Objects.isNull(voucher)) {
        useVoucherAmount = voucher.getAmount();
        // Example: price 1990 with a voucher of 500 charges 1490 and reserves 500. A voucher of
        // 2500 would make the price -510, so the reserved amount is capped at the full price of
        // 1990 and the charge is 0.
        price = price - useVoucherAmount;
        if (price < 0) {
          useVoucherAmount = product.getPrice();
          price = 0L;
        }
      }
    }
    // The reserved amount is only recorded here, in the local row; it is deducted from the voucher
    // when updateOrder settles the order.
    ApiResult apiResult = orderRepo.create(fillOrderParam(createOrderReq.getUid(), productId + "",
        price, product.getTitle(), "0", product.getDays(), orderCallbackUrl,createOrderReq.getChannel()),createOrderReq.getChannel());
    String orderId = null;
    if (apiResult.getSuccess()) {
      Map<String, Object> orderMap = (Map<String, Object>) apiResult.getData();
      // The remote id may come back as any type, so it is read through toString.
      orderId = orderMap.get("id").toString();
      OrderInfo orderInfo = saveOrderInfo(createOrderReq.getUid(), product.getId(), orderId, ProductTypeEnum.VIP,
          useVoucherAmount, product.getPayType());
      if (Objects.isNull(orderInfo)) {
        return null;
      }
    } else {
      return null;
    }
    // A zero charge settles the order at once through updateOrder, which also deducts the reserved
    // voucher amount.
    if (price == 0) {
      updateOrder(orderId, "");
    }
    CreateOrderResp createOrderResp = new CreateOrderResp();
    createOrderResp.setUid(createOrderReq.getUid());
    createOrderResp.setPid(product.getId());
    createOrderResp.setTitle(product.getTitle());
    createOrderResp.setPrice(price);
    createOrderResp.setDesc(product.getTitle());
    createOrderResp.setOrderId(orderId);
    return createOrderResp;
  }

  private OrderInfo saveOrderInfo(String uid, Long pid, String orderId, ProductTypeEnum productType, Long useVoucher, PayTypeEnum payType) {
    // Pay status and sync status are not set here; updateOrder and updateEfunPayOrder set them
    // later. The repository's returned entity is passed back, and callers treat null as a failed
    // save.
    OrderInfo orderInfo = new OrderInfo();
    orderInfo.setUid(uid);
    orderInfo.setProductId(pid);
    orderInfo.setOrderId(orderId);
    orderInfo.setProductType(productType);
    orderInfo.setUseVoucher(useVoucher);
    orderInfo.setPayType(payType);
    orderInfo = orderInfoRepository.save(orderInfo);
    return orderInfo;
  }

  private Map<String, Object> fillOrderParam(String uid, String pid, Long price, String title, String orderType, Integer addDays, String orderCallbackUrl,String channel) {
    // Builds the request body for orderRepo.create. It holds the order itself under ORDER_BIZ_CODE
    // with status "0" and insertAuth "true", plus a one-entry authList under BIZ_CODE with the
    // same uid, title, type and days and the channel code.
    Map<String, Object> param = new HashMap<>();
    param.put("bizCode", BaseConstant.ORDER_BIZ_CODE);
    param.put("uid", uid);
    param.put("pid", pid);
    param.put("price", price);
    param.put("title", title);
    param.put("type", orderType);
    param.put("addDays", addDays);
    param.put("callbackUrl", orderCallbackUrl);
    param.put("status", "0");
    param.put("insertAuth", "true");
    Map<String, Object> authParam = new HashMap<>();
    authParam.put("bizCode", BaseConstant.BIZ_CODE);
    authParam.put("uid", uid);
    // For member orders (type "0"), the auth entry always points at the fixed member product id,
    // whatever pid the order carries. Other types, such as course type "2", reuse the order's pid.
    if ("0".equals(orderType)) {
      authParam.put("pid", BaseConstant.KLXT_MEMBER_ORDER_PRODUCT_ID);
    } else {
      authParam.put("pid", pid);
    }
    authParam.put("type", orderType);
    authParam.put("title", title);
    authParam.put("addDays", addDays);
    authParam.put("channelCode", channel);
    // Arrays.asList gives a fixed-size list holding the single auth entry.
    param.put("authList", Arrays.asList(authParam));
    return param;
  }

  private CreateOrderResp createCourseOrder(CreateOrderReq createOrderReq, String orderCallbackUrl) {
    Long productId = createOrderReq.getProductId();
    // The request's productId is read here as a course id.
    Course course = courseRepository.find(productId);
    if (Objects.isNull(course)) {
      return null;
    }
    // Course orders send the course code as pid, with type "2", the full course price with no
    // voucher, and 365 days of access.
    ApiResult apiResult = orderRepo.create(fillOrderParam(createOrderReq.getUid(), course.getCode(),
        course.getPrice(), course.getTitle(), "2", 365, orderCallbackUrl,createOrderReq.getChannel()),createOrderReq.getChannel());
    String orderId = null;
    if (apiResult.getSuccess()) {
      Map<String, Object> orderMap = (Map<String, Object>) apiResult.getData();
      orderId = orderMap.get("id").toString();
      // The local row stores the course's numeric id with type COURSE and pay type YEAR.
      // updateOrder later grants its voucher and, since useVoucher is 0, never spends one.
      OrderInfo orderInfo = saveOrderInfo(createOrderReq.getUid(), course.getId(), orderId,
          ProductTypeEnum.COURSE, 0L, PayTypeEnum.YEAR);
      if (Objects.isNull(orderInfo)) {
        return null;
      }
    } else {
      return null;
    }
    CreateOrderResp createOrderResp = new CreateOrderResp();
    createOrderResp.setUid(createOrderReq.getUid());
    createOrderResp.setPid(course.getId());
    createOrderResp.setOrderId(orderId);
    createOrderResp.setTitle(course.getTitle());
    createOrderResp.setPrice(course.getPrice());
    createOrderResp.setDesc(course.getTitle());
    return createOrderResp;
  }

  @Override
  public ApiResult memberOrderHistory(String uid) {
    // A blank uid is rejected before any lookup.
    if (StringUtils.isBlank(uid)) {
      return ApiResult.error(ApiCode.PARAMETER_ERROR);
    }
    // Only paid orders are listed, most recently modified first, and gmtModified serves as the
    // start time shown.
    List<OrderInfo> orderInfoList = orderInfoRepository.getByUidAndPayStatusOrderByGmtModifiedDesc(uid, PayStatusEnum.SUCCESS);
    List<MemberOrderHistoryVO> historyList = new ArrayList();
    orderInfoList.stream().forEach(orderInfo -> {
      MemberOrderHistoryVO historyVO = new MemberOrderHistoryVO();
      // Name and prices come from the product as it is now, not from the order, so a later price
      // change also changes the history. The product must still exist.
      if (ProductTypeEnum.VIP == orderInfo.getProductType()) {
        Product product = productRepository.find(orderInfo.getProductId());
        historyVO.setName(product.getTitle());
        historyVO.setPrice(product.getPrice());
        historyVO.setOriginalPrice(product.getOriginalPrice());
        historyVO.setStartTime(orderInfo.getGmtModified());
        // YEAR products run one year from gmtModified; MONTH and every other pay type run one
        // month.
        if (PayTypeEnum.YEAR == product.getPayType()) {
          historyVO.setType(OrderTypeEnum.YEAR);
          historyVO.setEndTime(DateUtil.addYears(orderInfo.getGmtModified(), 1));
        } else if (PayTypeEnum.MONTH == product.getPayType()) {
          historyVO.setType(OrderTypeEnum.MONTH);
          historyVO.setEndTime(DateUtil.addMonths(orderInfo.getGmtModified(), 1));
        } else {
          historyVO.setType(OrderTypeEnum.CONSECUTIVE_MONTH);
          historyVO.setEndTime(DateUtil.addMonths(orderInfo.getGmtModified(), 1));
        }
      } else if (ProductTypeEnum.COURSE.equals(orderInfo.getProductType())) {
        // Course entries use the course subtitle and last one year, the same span coursePrice
        // shows.
        Course course = courseRepository.find(orderInfo.getProductId());
        historyVO.setName(course.getSubTitle());
        historyVO.setPrice(course.getPrice());
        historyVO.setOriginalPrice(course.getOriginPrice());
        historyVO.setStartTime(orderInfo.getGmtModified());
        historyVO.setEndTime(DateUtil.addYears(orderInfo.getGmtModified(), 1));
        historyVO.setType(OrderTypeEnum.COURSE);
      } else {
        // Orders of any other product type are shown under a fixed learning-card label and last
        // addDays from gmtModified.
        historyVO.setName("学习卡激活");
        historyVO.setStartTime(orderInfo.getGmtModified());
        historyVO.setEndTime(DateUtil.addDays(orderInfo.getGmtModified(), orderInfo.getAddDays()));
        historyVO.setType(OrderTypeEnum.LEARNING_CARD);
      }
      // An entry whose end time has passed is marked ABNORMAL, otherwise NORMAL. Example: a MONTH
      // order modified on the 1st and viewed two months later is ABNORMAL.
      if (new Date().after(historyVO.getEndTime())) {
        historyVO.setStatus(BaseStatusEnum.ABNORMAL);
      } else {
        historyVO.setStatus(BaseStatusEnum.NORMAL);
      }
      historyList.add(historyVO);
    });
    return ApiResult.ok(historyList);
  }

  @Override
  public ApiResult updateContinuousOrder(Long eOrderNo, String buyer, String salt, String contractId) {
    // eOrderNo is the local ContinuousOrder id returned by sign and createContinuousMemberOrder;
    // an unknown id answers SIGNATURE_ERROR.
    ContinuousOrder continuousOrder = continuousOrderRepository.find(eOrderNo);
    if (Objects.isNull(continuousOrder)) {
      return ApiResult.error(ApiCode.SIGNATURE_ERROR);
    }
    // Settles the first remote order, using the contract id as its third-party id. Any failure
    // there stops the method before the contract row changes.
    ApiResult apiResult = updateOrder(continuousOrder.getOrderId(), contractId);
    if (!apiResult.getSuccess()) {
      return ApiResult.error(ApiCode.UNKNOWN_ERROR);
    }

    // The next renewal date is 30 days from now, stored as a date string. The batch methods
    // compare it with DateUtil.getDateStr() on their run day, so both must use the same format.
    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.DATE, 30);
    continuousOrder.setOpTime(DateUtil.getDateStr(calendar.getTime()));
    continuousOrder.setStatus(PayStatusEnum.SUCCESS);
    continuousOrder.setBuyer(buyer);
    continuousOrder.setSalt(salt);
    continuousOrder.setContractId(contractId);
    // Marks the local OrderInfo paid if one exists for the remote order id; if there is no row,
    // nothing happens.
    updateOrderInfo(continuousOrder.getOrderId());
    // Only after this save is the row SUCCESS, which is the status the batch methods select.
    continuousOrderRepository.update(continuousOrder);
    return ApiResult.ok();
  }

  private void updateOrderInfo(String orderId) {
    OrderInfo orderInfo = orderInfoRepository.find(orderId);
    if (Objects.nonNull(orderInfo)) {
      orderInfo.setPayStatus(PayStatusEnum.SUCCESS);
      orderInfo.setSyncStatus(SyncStatusEnum.UPDATED);
      orderInfoRepository.update(orderInfo);
    }
  }

  @Override
  public ApiResult cancelContinuousOrder(Long eOrderNo) {
    // Unknown ids answer NOT_RESOURSE.
    ContinuousOrder continuousOrder = continuousOrderRepository.find(eOrderNo);
    if (Objects.isNull(continuousOrder)) {
      return ApiResult.error(ApiCode.NOT_RESOURSE);
    }

    // Setting UNPAID drops the row from the batch selection, which only takes SUCCESS rows, so no
    // further renewal is charged for it.
    continuousOrder.setStatus(PayStatusEnum.UNPAID);
    continuousOrderRepository.update(continuousOrder);
    return ApiResult.ok();
  }

  @Override
  public ApiResult giveFreeVip(String uid, String title,String channel) {
    // Creates a free member order directly. It uses price 0, status "2" instead of the "0" used
    // for new paid orders, and the configured day count in both the order and its auth entry.
    Map<String, Object> param = new HashMap<>();
    param.put("bizCode", BaseConstant.BIZ_CODE);
    param.put("uid", uid);
    param.put("pid", BaseConstant.KLXT_MEMBER_ORDER_PRODUCT_ID);
    param.put("price", 0);
    param.put("title", title);
    param.put("gid", BaseConstant.KLXT_MEMBER_ORDER_PRODUCT_ID);
    param.put("type", "0");
    param.put("addDays", memberDays);
    param.put("status", "2");
    param.put("insertAuth", "true");
    param.put("callbackUrl", "");
    param.put("passbackParams", "");

    Map<String, Object> authParam = new HashMap<>();
    authParam.put("bizCode", BaseConstant.BIZ_CODE);
    authParam.put("uid", uid);
    authParam.put("pid", BaseConstant.KLXT_MEMBER_ORDER_PRODUCT_ID);
    authParam.put("type", "0");
    authParam.put("title", title);
    authParam.put("addDays", memberDays);
    authParam.put("channelCode", channel);
    param.put("authList", Arrays.asList(authParam));
    // Sent with a fixed channel code instead of the channel argument; the argument only goes into
    // the auth entry.
    return orderRepo.create(param,"1006");
  }

  @Override
  public void continuousOrder() {
    // Selects contract rows of this fixed product id whose opTime equals today's date string and
    // whose status is SUCCESS.
    List<ContinuousOrder> continuousOrderList = continuousOrderRepository.findByProductIdAndOpTimeAndStatus(100067L, DateUtil.getDateStr(), PayStatusEnum.SUCCESS);
    List<Product> productList = productRepository.findAll();
    // Products are indexed by id, and Collectors.toMap throws IllegalStateException on duplicate
    // ids. Each selected row's product must be present, since createAuthPay reads its price and
    // title.
    Map<Long, Product> productMap = productList.stream().collect(Collectors.toMap(Product::getId, product -> product));
    continuousOrderList.forEach(continuousOrderInfo -> createAuthPay(continuousOrderInfo, productMap.get(continuousOrderInfo.getProductId())));
  }

  private void createAuthPay(ContinuousOrder continuousOrder, Product product) {
    // Creates the remote order for this renewal first; a result with success false ends the method
    // here.
    ApiResult order = createIaasOrder(continuousOrder);
    if (Objects.nonNull(order) && !order.getSuccess()) {
      return;
    }
    Map<String, String> data = (Map<String, String>) order.getData();
    // The sub-row records the remote order id and the product's current price and title.
    ContinuousOrder subContinuousOrder = new ContinuousOrder();
    subContinuousOrder.setUid(continuousOrder.getUid());
    subContinuousOrder.setOrderId(data.get("id"));
    subContinuousOrder.setPrice(product.getPrice());
    subContinuousOrder.setProductId(continuousOrder.getProductId());
    subContinuousOrder.setProductName(product.getTitle());

    // Every renewal points back to the first contract row. A parent without originalOrderNo is
    // that first row, so its own id is used; a parent that has one passes it on. Example: first
    // row 42 yields a sub-row with originalOrderNo "42".
    String originalOrderNo = continuousOrder.getOriginalOrderNo();
    if (StringUtils.isBlank(originalOrderNo)) {
      originalOrderNo = continuousOrder.getId() + "";
    }
    subContinuousOrder.setOriginalOrderNo(originalOrderNo);
    subContinuousOrder.setStatus(PayStatusEnum.UNPAID);

    // The sub-row is saved before the charge request, so its generated id can be sent as orderNo.
    subContinuousOrder = continuousOrderRepository.save(subContinuousOrder);
    if (Objects.isNull(subContinuousOrder)) {
      return;
    }

    // A Taobao client is built for each call with the configured endpoint, key and secret, and the
    // request names the buyer by uid.
    TaobaoClient client = new DefaultTaobaoClient(authPayUrl, appKey, secret);
    YoukuOttPayOrderAuthpayRequest req = new YoukuOttPayOrderAuthpayRequest();
    req.setBuyer(continuousOrder.getUid());
    req.setOriginalOrderNo(originalOrderNo);
    req.setOrderNo(subContinuousOrder.getId() + "");
    req.setProductId(continuousOrder.getProductId() + "");
    req.setCallbackUrl(notifyUrl);
    YoukuOttPayOrderAuthpayResponse rsp = null;
    // An ApiException from the call is printed and ends the method, leaving the parent row
    // SUCCESS.
    try {
      rsp = client.execute(req);
    } catch (ApiException e) {
      e.printStackTrace();
      return;
    }
    System.out.println(rsp.getBody());
    // Once the request has returned, the parent row is set UNPAID so later runs no longer select
    // it.
    continuousOrder.setStatus(PayStatusEnum.UNPAID);
    continuousOrderRepository.update(continuousOrder);
  }

  private ApiResult createIaasOrder(ContinuousOrder continuousOrder) {
    // Builds a renewal order using the contract's product id as pid and gid, its stored price, 31
    // days and status "0". The auth entry uses the fixed member product id and the row's channel
    // code. The order is sent with a fixed channel code rather than the row's.
    Map<String, Object> param = new HashMap<>();
    param.put("bizCode", BaseConstant.BIZ_CODE);
    param.put("uid", continuousOrder.getUid());
    param.put("pid", continuousOrder.getProductId());
    param.put("price", continuousOrder.getPrice());
    param.put("title", continuousOrder.getProductName());
    param.put("gid", continuousOrder.getProductId());
    param.put("type", "0");
    param.put("addDays", "31");
    param.put("status", "0");
    param.put("insertAuth", "true");

    Map<String, Object> authParam = new HashMap<>();
    authParam.put("bizCode", BaseConstant.BIZ_CODE);
    authParam.put("uid", continuousOrder.getUid());
    authParam.put("pid", BaseConstant.KLXT_MEMBER_ORDER_PRODUCT_ID);
    authParam.put("type", "0");
    authParam.put("title", continuousOrder.getProductName());
    authParam.put("addDays", "31");
    authParam.put("channelCode", continuousOrder.getChannelCode());
    param.put("authList", Arrays.asList(authParam));
    return orderRepo.create(param,"1141");
  }

  @Override
  public void continuousDangBeiOrder() {
    // Same selection as continuousOrder for a different fixed product id, charging through
    // createDangBeiAuthPay.
    List<ContinuousOrder> continuousOrderList = continuousOrderRepository.findByProductIdAndOpTimeAndStatus(10002L, DateUtil.getDateStr(), PayStatusEnum.SUCCESS);
    List<Product> productList = productRepository.findAll();
    Map<Long, Product> productMap = productList.stream().collect(Collectors.toMap(Product::getId, product -> product));
    continuousOrderList.forEach(continuousOrderInfo -> createDangBeiAuthPay(continuousOrderInfo, productMap.get(continuousOrderInfo.getProductId())));
  }

  @Override
  public ApiResult iaasOrderInfo(String orderId) {
    // Direct lookup in the remote order service; no local data is read.
    return orderRepo.findOrder(orderId);
  }

  @Override
  public ApiResult updateEfunPayOrder(String orderId) {
    // Settles an order paid through the EFUN QR flow. Unlike updateOrder, it requires a local row
    // (DATA_ERROR otherwise) and makes no remote update, so the sync status is set to UPDATED
    // straight away.
    OrderInfo orderInfo = orderInfoRepository.find(orderId);
    if (Objects.isNull(orderInfo)) {
      return ApiResult.error(ApiCode.DATA_ERROR);
    }
    // Already-paid rows return ok, so vouchers are granted or spent at most once per order.
    if (PayStatusEnum.SUCCESS.equals(orderInfo.getPayStatus())) {
      return ApiResult.ok();
    }
    orderInfo.setPayStatus(PayStatusEnum.SUCCESS);
    orderInfo.setSyncStatus(SyncStatusEnum.UPDATED);
    orderInfo = orderInfoRepository.update(orderInfo);
    if (Objects.isNull(orderInfo)) {
      return ApiResult.error(ApiCode.OPERATION_FAIL);
    }
    // Same voucher grant and spend rules as updateOrder.
    if (ProductTypeEnum.COURSE.equals(orderInfo.getProductType())) {
      giveVoucher(orderInfo.getUid(), orderInfo.getProductId(), orderId);
    }
    if (PayTypeEnum.YEAR.equals(orderInfo.getPayType()) && ProductTypeEnum.VIP.equals(orderInfo.getProductType()) && orderInfo.getUseVoucher() > 0) {
      saveUseVoucher(orderInfo.getUid(), orderId, orderInfo.getUseVoucher());
    }
    return ApiResult.ok();
  }

  @Override
  public ApiResult syncOrder(SyncOrderVO orderVO) {
    // Members are matched by mobile number. An unknown number is registered on the fly, and a
    // failed registration ends with UNKNOWN_ERROR.
    Member dbMember = memberRepository.findByMobileNo(orderVO.getMobileNo());
    if (Objects.isNull(dbMember)) {
      dbMember = register(orderVO.getMobileNo());
      if (Objects.isNull(dbMember)) {
        return ApiResult.error(ApiCode.UNKNOWN_ERROR);
      }
    }

    // Records an order already paid elsewhere, with status "2", the caller's trade number as
    // third-party id and 31 days. The auth entry carries the member product id.
    Map<String, Object> param = new HashMap<>();
    param.put("bizCode", BaseConstant.BIZ_CODE);
    param.put("uid", dbMember.getUid());
    param.put("pid", orderVO.getProductId());
    param.put("price", orderVO.getPrice());
    param.put("title", orderVO.getName());
    param.put("type", "0");
    param.put("thirdPartOrderId", orderVO.getTradeNo());
    param.put("addDays", "31");
    param.put("status", "2");
    param.put("insertAuth", "true");

    Map<String, Object> authParam = new HashMap<>();
    authParam.put("bizCode", BaseConstant.BIZ_CODE);
    authParam.put("uid", dbMember.getUid());
    authParam.put("pid", BaseConstant.KLXT_MEMBER_ORDER_PRODUCT_ID);
    authParam.put("type", "0");
    authParam.put("title", orderVO.getName());
    authParam.put("addDays", "31");
    authParam.put("channelCode", orderVO.getChannelCode());
    param.put("authList", Arrays.asList(authParam));
    ApiResult apiResult = orderRepo.create(param,BaseConstant.KLXT_SKYWORTH_CHANNEL_CODE);
    // Success is reduced to a plain ok without the remote data; a failure is passed on as
    // returned.
    if (apiResult.getSuccess()) {
      return ApiResult.ok();
    }
    return apiResult;
  }

  @Override
  public ApiResult createSyncTjUnicomOrder(PayTypeEnum payType, String recordSequenceId, String userId) {
    // Both the channel's product for this pay type and a member with this extra open id must
    // exist; otherwise the result is DATA_ERROR.
    Product product = productRepository.findByChannelCodeAndPayType(BaseConstant.KLXT_TJ_UNICOM_CHANNEL_CODE, payType);
    Member member = memberRepository.findByExtraOpenId(userId);
    if (Objects.isNull(product) || Objects.isNull(member)) {
      return ApiResult.error(ApiCode.DATA_ERROR);
    }

    // Like syncOrder, but the days and price come from the product and the auth channel is the
    // member's own channel.
    Map<String, Object> param = new HashMap<>();
    param.put("bizCode", BaseConstant.BIZ_CODE);
    param.put("uid", member.getUid());
    param.put("pid", product.getId());
    param.put("price", product.getPrice());
    param.put("title", product.getTitle());
    param.put("type", "0");
    param.put("thirdPartOrderId", recordSequenceId);
    param.put("addDays", product.getDays());
    param.put("status", "2");
    param.put("insertAuth", "true");

    Map<String, Object> authParam = new HashMap<>();
    authParam.put("bizCode", BaseConstant.BIZ_CODE);
    authParam.put("uid", member.getUid());
    authParam.put("pid", BaseConstant.KLXT_MEMBER_ORDER_PRODUCT_ID);
    authParam.put("type", "0");
    authParam.put("title", product.getTitle());
    authParam.put("addDays", product.getDays());
    authParam.put("channelCode", member.getChannel());
    param.put("authList", Arrays.asList(authParam));
    return orderRepo.create(param,BaseConstant.KLXT_TJ_UNICOM_CHANNEL_CODE);
  }

  @Override
  public ApiResult sign(CreateOrderReq createOrderReq) {
    // Same checks and pricing as createContinuousMemberOrder. After that, the contract is
    // registered with the ChuangWei side and a QR code for signing is returned.
    if (StringUtils.isBlank(createOrderReq.getChannel()) || Objects.isNull(createOrderReq.getProductId())) {
      return ApiResult.error(ApiCode.PARAMETER_ERROR);
    }
    Product product = productRepository.find(createOrderReq.getProductId());
    if (Objects.isNull(product)) {
      log.info("createContinuousOrder find product is null ! param = {}", JSON.toJSONString(createOrderReq));
      return ApiResult.error(ApiCode.NOT_FOUND);
    }
    Channel channel = channelRepository.findByCode(createOrderReq.getChannel());
    if (Objects.isNull(channel)) {
      return ApiResult.error(ApiCode.NO_CHANNEL);
    }
    product = getPrice(product);
    Long price = product.getPrice();
    if (PayTypeEnum.CONSECUTIVE_MONTH.equals(product.getPayType()) && Objects.nonNull(createOrderReq.getFirstMonth()) && createOrderReq.getFirstMonth()) {
      price = product.getFirstMonthPrice();
    }
    ApiResult apiResult = orderRepo.create(fillOrderParam(createOrderReq.getUid(), BaseConstant.KLXT_MEMBER_ORDER_PRODUCT_ID,
        price, product.getTitle(), "0", product.getDays(), "",createOrderReq.getChannel()),createOrderReq.getChannel());
    // Unlike createContinuousMemberOrder, a failed remote order returns the repository's own error
    // result.
    if (!apiResult.getSuccess()) {
      return apiResult;
    }
    Map<String, String> data = (Map<String, String>) apiResult.getData();
    String orderId = data.get("id");
    // The local contract row is saved before the external call, so a failure below still leaves a
    // remote order and an UNPAID row in place.
    ContinuousOrder continuousOrder = saveContinuousOrder(createOrderReq.getUid(), orderId, product.getId(), price, product.getTitle(), product.getChannelCode());
    CreateOrderResp createOrderResp = new CreateOrderResp();
    createOrderResp.setUid(createOrderReq.getUid());
    createOrderResp.setPid(product.getId());
    createOrderResp.setTitle(product.getTitle());
    createOrderResp.setPrice(product.getPrice());
    createOrderResp.setFirstMonthPrice(price);
    createOrderResp.setDesc(product.getTitle());
    createOrderResp.setOrderId(continuousOrder.getId() + "");

    Map<String, String> contractParam = new HashMap<>();
    // WXPAY maps to contract type "1"; any other value, null included, maps to "2".
    if ("WXPAY".equals(createOrderReq.getPayType())) {
      contractParam.put("contractType", "1");
    } else {
      contractParam.put("contractType", "2");
    }
    contractParam.put("appId", chuangweiAppId);
    // The contract number sent out is the local row id, the same id that updateContinuousOrder and
    // cancelContinuousOrder look up.
    contractParam.put("contractNo", continuousOrder.getId().toString());
    contractParam.put("contractPlanId", chuangweiContractPlanId);
    // firstDeductMoney is the amount charged now, which is the first-month price when that
    // applies.
    contractParam.put("firstDeductMoney", continuousOrder.getPrice().toString());
    long now = new Date().getTime();
    // createTime is the current time in epoch milliseconds.
    contractParam.put("createTime", now + "");
    contractParam.put("signContractCallbackUrl", chuangweiSignContractCallbackUrl);
    contractParam.put("cancelContractCallbackUrl", chuangweiCancelContractCallbackUrl);
    contractParam.put("firstDeductCallbackUrl", chuangweiFirstDeductCallbackUrl);
    contractParam.put("autoDeductCallbackUrl", chuangweiAutoDeductCallbackUrl);
    contractParam.put("userAccount", continuousOrder.getUid());
    // The signature is computed over every entry above and added last, so it never covers itself;
    // any key added after this line would be sent unsigned.
    String sign = chuangWeiRepo.sign(contractParam, chuangweiAppKey);
    contractParam.put("sign", sign);

    HttpHeaders httpHeaders = new HttpHeaders();
    httpHeaders.setContentType(MediaType.APPLICATION_JSON);
    // The map is sent as the JSON body.
    HttpEntity<String> httpEntity = new HttpEntity(contractParam, httpHeaders);
    ResponseEntity<String> requestResult = restTemplate.postForEntity(chuangweiContractSyncUrl, httpEntity, String.class);
    HttpStatus statusCode = requestResult.getStatusCode();
    // Anything but HTTP 200 fails, and the body must then carry code "S0000" to count as success.
    if (!HttpStatus.OK.equals(statusCode)) {
      return ApiResult.error(ApiCode.OPERATION_FAIL);
    }
    log.info("request ChuangWei result : {}", JSON.toJSONString(requestResult.getBody()));
    JSONObject jsonObject = JSONObject.parseObject(requestResult.getBody());
    String code = jsonObject.getString("code");
    if (!"S0000".equals(code)) {
      return ApiResult.error(ApiCode.OPERATION_FAIL);
    }
    // The data field is itself parsed as JSON to read skyContractNo.
    String dataStr = jsonObject.getString("data");
    JSONObject dataJsonObject = JSONObject.parseObject(dataStr);
    String skyContractNo = dataJsonObject.getString("skyContractNo");
    Map<String, String> contractSignParam = new HashMap<>();
    contractSignParam.put("appId", chuangweiAppId);
    contractSignParam.put("skyContractNo", skyContractNo);
    // A second signature covers only appId and skyContractNo, and these three values form the
    // query string of the signing link.
    String contractSignStr = chuangWeiRepo.sign(contractSignParam, chuangweiAppKey);
    contractSignParam.put("sign", contractSignStr);
    StringBuilder notify = new StringBuilder(chuangweiPlatformContractUrl);
    notify.append("?");
    notify.append("appId=").append(chuangweiAppId);
    notify.append("&skyContractNo=").append(skyContractNo);
    notify.append("&sign=").append(contractSignStr);
    // The link is encoded as a QR code and returned together with the remote order id and the raw
    // link.
    String qrCode = QRCodeUtil.generateQRCode(notify.toString());
    Map<String, String> resultMap = new HashMap<>();
    resultMap.put("QRCode", qrCode);
    resultMap.put("orderId", orderId);
    resultMap.put("notify", notify.toString());
    return ApiResult.ok(resultMap);
  }

  @Override
  public ApiResult chuangweiCreate(CreateOrderReq createOrderReq) {
    // Same parameter and channel checks as create, but the order is always made as a member order
    // with no callback.
    if (StringUtils.isBlank(createOrderReq.getChannel()) || Objects.isNull(createOrderReq.getProductId())) {
      return ApiResult.error(ApiCode.PARAMETER_ERROR);
    }
    Channel channel = channelRepository.findByCode(createOrderReq.getChannel());
    if (Objects.isNull(channel)) {
      return ApiResult.error(ApiCode.NO_CHANNEL);
    }

    // Because createMemberOrder is used, YEAR products still spend vouchers and a zero price is
    // settled at once.
    CreateOrderResp orderResp = createMemberOrder(createOrderReq, "");
    if (Objects.isNull(orderResp)) {
      return ApiResult.error(ApiCode.DATA_ERROR);
    }
    Map<String, String> param = new HashMap<>();
    // WXPAY maps to pay type "1", anything else to "2".
    if ("WXPAY".equals(createOrderReq.getPayType())) {
      param.put("payType", "1");
    } else {
      param.put("payType", "2");
    }
    param.put("appId", chuangweiAppId);
    param.put("orderNo", orderResp.getOrderId());
    param.put("productName", orderResp.getTitle());
    // payMoney is the price after vouchers, as computed by createMemberOrder.
    param.put("payMoney", orderResp.getPrice().toString());
    long now = new Date().getTime();
    param.put("createTime", now + "");
    param.put("callbackUrl", chuangweiPayCallbackUrl);
    param.put("userAccount", orderResp.getUid());
    // The signature covers all entries above and is added last.
    String sign = chuangWeiRepo.sign(param, chuangweiAppKey);
    param.put("sign", sign);
    log.info("request ChuangWei 订单信息同步 : {}", param);

    HttpHeaders httpHeaders = new HttpHeaders();
    httpHeaders.setContentType(MediaType.APPLICATION_JSON);
    HttpEntity<String> httpEntity = new HttpEntity(param, httpHeaders);
    ResponseEntity<String> requestResult = restTemplate.postForEntity(chuangweiOrderSyncUrl, httpEntity, String.class);
    HttpStatus statusCode = requestResult.getStatusCode();
    // A non-200 status, or a code other than "S0000", gives OPERATION_FAIL even though the order
    // already exists.
    if (!HttpStatus.OK.equals(statusCode)) {
      return ApiResult.error(ApiCode.OPERATION_FAIL);
    }
    log.info("request ChuangWei result : {}", JSON.toJSONString(requestResult.getBody()));
    JSONObject jsonObject = JSONObject.parseObject(requestResult.getBody());
    String code = jsonObject.getString("code");
    if (!"S0000".equals(code)) {
      return ApiResult.error(ApiCode.OPERATION_FAIL);
    }
    String dataStr = jsonObject.getString("data");
    JSONObject dataJsonObject = JSONObject.parseObject(dataStr);
    // skyOrderNo comes from the nested data JSON. With appId and its own signature, it forms the
    // query of the payment link encoded as a QR code.
    String skyOrderNo = dataJsonObject.getString("skyOrderNo");
    Map<String, String> contractSignParam = new HashMap<>();
    contractSignParam.put("appId", chuangweiAppId);
    contractSignParam.put("skyOrderNo", skyOrderNo);
    String contractSignStr = chuangWeiRepo.sign(contractSignParam, chuangweiAppKey);
    contractSignParam.put("sign", contractSignStr);
    StringBuilder notify = new StringBuilder(chuangweiPayUrl);
    notify.append("?");
    notify.append("appId=").append(chuangweiAppId);
    notify.append("&skyOrderNo=").append(skyOrderNo);
    notify.append("&sign=").append(contractSignStr);
    String qrCode = QRCodeUtil.generateQRCode(notify.toString());
    Map<String, String> resultMap = new HashMap<>();
    resultMap.put("QRCode", qrCode);
    // The returned orderId is the remote order id from createMemberOrder.
    resultMap.put("orderId", orderResp.getOrderId());
    return ApiResult.ok(resultMap);
  }

  @Override
  public void continuousChuangWeiOrder() {
    // Same selection as continuousOrder for another fixed product id, charging through
    // createChuangWeiAuthPay.
    List<ContinuousOrder> continuousOrderList = continuousOrderRepository.findByProductIdAndOpTimeAndStatus(1001104L, DateUtil.getDateStr(), PayStatusEnum.SUCCESS);
    List<Product> productList = productRepository.findAll();
    Map<Long, Product> productMap = productList.stream().collect(Collectors.toMap(Product::getId, product -> product));
    continuousOrderList.forEach(continuousOrderInfo -> createChuangWeiAuthPay(continuousOrderInfo, productMap.get(continuousOrderInfo.getProductId())));
  }

  @Override
  public ApiResult updateOrder(String orderId, String thirdPartOrderId, String purchaseToken) {
    log.info("order id : {}  ,purchaseToken : {}",orderId,purchaseToken);
    OrderInfo orderInfo = orderInfoRepository.find(orderId);
    // With no local row, only the remote update is made and its result returned.
    if (Objects.isNull(orderInfo)) {
      return orderRepo.update(orderId, thirdPartOrderId);
    }
    // If any stored order already carries this token, ok is returned with no change, so one
    // purchase is never applied twice. A blank token skips this check.
    if (StringUtils.isNotBlank(purchaseToken)) {
      OrderInfo dbOrderInfo = orderInfoRepository.findByPurchaseToken(purchaseToken);
      if (Objects.nonNull(dbOrderInfo)) {
        return ApiResult.ok();
      }
    }
    // Already-paid orders return ok without a remote call.
    if (PayStatusEnum.SUCCESS.equals(orderInfo.getPayStatus())) {
      return ApiResult.ok();
    }
    orderInfo.setPayStatus(PayStatusEnum.SUCCESS);
    ApiResult apiResult = orderRepo.update(orderId, thirdPartOrderId);
    // The third-party id and token are stored only when the remote update succeeded. Otherwise the
    // row is saved as paid but without them, and without UPDATED.
    if (apiResult.getSuccess()) {
      orderInfo.setSyncStatus(SyncStatusEnum.UPDATED);
      orderInfo.setThirdPartOrderId(thirdPartOrderId);
      orderInfo.setPurchaseToken(purchaseToken);
    }
    // Unlike the two-argument overload, no voucher is granted or spent here.
    orderInfo = orderInfoRepository.update(orderInfo);
    if (Objects.isNull(orderInfo)) {
      return ApiResult.error(ApiCode.OPERATION_FAIL);
    }
    return ApiResult.ok();
  }

  private Member register(String mobileNo) {
    // Registers the mobile number under KLXT_SKYWORTH_CHANNEL_CODE. An empty result leads to a
    // login attempt instead, and if both are empty the method returns null.
    Map<String, String> userInfo = userRepo.userKeyRegister(BaseConstant.KLXT_SKYWORTH_CHANNEL_CODE, mobileNo);
    if (CollectionUtils.isEmpty(userInfo)) {
      userInfo = userRepo.userKeyLogin(BaseConstant.KLXT_SKYWORTH_CHANNEL_CODE, mobileNo);
      if (CollectionUtils.isEmpty(userInfo)) {
        return null;
      }
    }
    // A local member row is built from the uid and eid in the returned map and saved, and the
    // saved entity is returned.
    Member member = new Member();
    member.setUid(userInfo.get("uid"));
    member.setEid(userInfo.get("eid"));
    member.setMobileNo(mobileNo);
    member.setStatus(BaseStatusEnum.NORMAL);
    member.setChannel(BaseConstant.KLXT_SKYWORTH_CHANNEL_CODE);
    member = memberRepository.save(member);
    return member;
  }

  private void createDangBeiAuthPay(ContinuousOrder continuousOrder, Product product) {
    // Same order and sub-row creation as createAuthPay, except that the sub-row also copies the
    // parent's salt and contract id.
    ApiResult order = createIaasOrder(continuousOrder);
    if (Objects.nonNull(order) && !order.getSuccess()) {
      return;
    }
    Map<String, String> data = (Map<String, String>) order.getData();
    ContinuousOrder subContinuousOrder = new ContinuousOrder();
    subContinuousOrder.setUid(continuousOrder.getUid());
    subContinuousOrder.setOrderId(data.get("id"));
    subContinuousOrder.setPrice(product.getPrice());
    subContinuousOrder.setProductId(continuousOrder.getProductId());
    subContinuousOrder.setProductName(product.getTitle());

    String originalOrderNo = continuousOrder.getOriginalOrderNo();
    if (StringUtils.isBlank(originalOrderNo)) {
      originalOrderNo = continuousOrder.getId() + "";
    }
    subContinuousOrder.setSalt(continuousOrder.getSalt());
    subContinuousOrder.setContractId(continuousOrder.getContractId());
    subContinuousOrder.setOriginalOrderNo(originalOrderNo);
    subContinuousOrder.setStatus(PayStatusEnum.UNPAID);

    subContinuousOrder = continuousOrderRepository.save(subContinuousOrder);
    if (Objects.isNull(subContinuousOrder)) {
      return;
    }
    // The charge is requested through dangBeiRepo with the remote order id, the price as a string,
    // and the parent's contract id and salt.
    dangBeiRepo.authPay(data.get("id"), product.getPrice() + "", continuousOrder.getContractId(), continuousOrder.getSalt());
  }

  /**
   * 创维自动扣费订单
   */
  private void createChuangWeiAuthPay(ContinuousOrder continuousOrder, Product product) {
    // Creates the remote renewal order, then a sub-row carrying the parent's salt, contract id and
    // original order number.
    ApiResult order = createIaasOrder(continuousOrder);
    if (Objects.nonNull(order) && !order.getSuccess()) {
      return;
    }
    Map<String, String> data = (Map<String, String>) order.getData();
    ContinuousOrder subContinuousOrder = new ContinuousOrder();
    subContinuousOrder.setUid(continuousOrder.getUid());
    subContinuousOrder.setOrderId(data.get("id"));
    subContinuousOrder.setPrice(product.getPrice());
    subContinuousOrder.setProductId(continuousOrder.getProductId());
    subContinuousOrder.setProductName(product.getTitle());

    String originalOrderNo = continuousOrder.getOriginalOrderNo();
    if (StringUtils.isBlank(originalOrderNo)) {
      originalOrderNo = continuousOrder.getId() + "";
    }
    subContinuousOrder.setSalt(continuousOrder.getSalt());
    subContinuousOrder.setContractId(continuousOrder.getContractId());
    subContinuousOrder.setOriginalOrderNo(originalOrderNo);
    subContinuousOrder.setStatus(PayStatusEnum.UNPAID);
    // This variant also stores the product's channel code and sets gmtCreated explicitly before
    // saving.
    subContinuousOrder.setChannelCode(product.getChannelCode());
    subContinuousOrder.setGmtCreated(new Date());

    subContinuousOrder = continuousOrderRepository.save(subContinuousOrder);
    if (Objects.isNull(subContinuousOrder)) {
      return;
    }
    // chuangWeiRepo.authPay receives the whole saved sub-row, including its generated id.
    chuangWeiRepo.authPay(subContinuousOrder);
  }

  private Product getPrice(Product product) {
    // Replaces the price with salePrice in place when a sale window is configured. The same object
    // is returned, so callers may ignore the result.
    String startDate = product.getStartDate();
    String endDate = product.getEndDate();
    Long salePrice = product.getSalePrice();
    int bDays = 0;
    int eDays = 0;
    // Start date, end date and sale price must all be set; otherwise the price is left as it is.
    if (StringUtils.isNotBlank(startDate) && StringUtils.isNotBlank(endDate) && !Objects.isNull(salePrice)) {
      try {
        bDays = DateUtil.getDateDiffMinutes(DateUtil.formatPreDayStartTime(startDate));
        eDays = DateUtil.getDateDiffMinutes(DateUtil.formatPreDayEndTime(endDate));
        // The sale price applies only when the value computed for the start date is above zero and
        // the one for the end date is exactly zero; any other combination keeps the regular price.
        if (bDays > 0 && eDays == 0) {
          product.setPrice(salePrice);
        }
      } catch (Exception e) {
        // Any date error is logged and the product keeps its regular price.
        e.printStackTrace();
        log.error(e.getMessage());
      }
    }
    return product;
  }

}
