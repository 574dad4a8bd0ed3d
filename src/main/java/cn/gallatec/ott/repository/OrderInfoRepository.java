/*
 * Queries orders by user and payment status or by purchase token, and counts matching orders for
 * settlement statistics.
 */
package cn.gallatec.ott.repository;

import cn.gallatec.ott.data.BasicStringRepository;
import cn.gallatec.ott.entity.OrderInfo;
import cn.gallatec.ott.enums.PayStatusEnum;
import cn.gallatec.ott.enums.PayTypeEnum;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * getDailyOrder binds its arguments by position to ?1 through ?4 and counts rows modified between
 * startTime and endTime inclusive, with pay_status and product_type both fixed at 1.
 */
public interface OrderInfoRepository extends BasicStringRepository<OrderInfo> {

  /**
   * 按更新时间倒序查询用户指定支付状态的订单
   *
   * @param uid
   * @param payStatus
   * @return java.util.List<cn.gallatec.ott.entity.OrderInfo>
   */
  List<OrderInfo> getByUidAndPayStatusOrderByGmtModifiedDesc(@Param("uid") String uid,
      @Param("payStatus") PayStatusEnum payStatus);


  //结算统计
  @Query(value = "SELECT count(*) FROM `order_info` where gmt_modified between ?1 and ?2 and product_id = ?3 and pay_type = ?4 and pay_status = 1 and product_type = 1", nativeQuery = true)
  int getDailyOrder(String startTime, String endTime, String productId, PayTypeEnum payType);

  /**
   * Returns null when no order has this token, and Spring Data throws if more than one order
   * matches.
   */
  OrderInfo findByPurchaseToken(String purchaseToken);
}
