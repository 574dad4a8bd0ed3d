/*
 * JPA entity for one row of the order_info table, keyed by the merchant order id, recording what
 * was bought, the voucher used, payment and sync state, purchased days, timestamps and third-party
 * payment references.
 */
package cn.gallatec.ott.entity;

import cn.gallatec.ott.enums.PayStatusEnum;
import cn.gallatec.ott.enums.PayTypeEnum;
import cn.gallatec.ott.enums.ProductTypeEnum;
import cn.gallatec.ott.enums.SyncStatusEnum;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * The four enum fields are stored by ordinal, so reordering or inserting enum constants changes
 * how existing rows are read. Dynamic insert and update make Hibernate write only non-null columns
 * on insert and only changed columns on update.
 */
@Entity
@DynamicInsert
@DynamicUpdate
@Table(name = "order_info")
@Data
public class OrderInfo implements Serializable {

  //商家订单号
  @Id
  @Column(name = "order_id")
  private String orderId;

  //用户操作哪个产品的订单
  @Column(name = "product_id")
  private Long productId;

  //订单使用领取到的优惠券
  @Column(name = "use_voucher")
  private Long useVoucher;

  /**
   * Has no column annotation, so it maps to a column named from the field by the naming strategy.
   */
  private String uid;

  //订单支付状态
  @Enumerated(EnumType.ORDINAL)
  @Column(name = "pay_status")
  private PayStatusEnum payStatus;

  //订单同步状态
  @Enumerated(EnumType.ORDINAL)
  @Column(name = "sync_status")
  private SyncStatusEnum syncStatus;

  //订单对应的产品类型
  @Enumerated(EnumType.ORDINAL)
  @Column(name = "product_type")
  private ProductTypeEnum productType;

  //订单对应的支付类型
  @Enumerated(EnumType.ORDINAL)
  @Column(name = "pay_type")
  private PayTypeEnum payType;

  //订单购买的时长(天)
  @Column(name = "add_days")
  private Integer addDays;

  //订单创建时间
  @Column(name = "gmt_created")
  private Date gmtCreated;

  //订单数据更新时间
  @Column(name = "gmt_modified")
  private Date gmtModified;

  //购买凭证标识
  @Column(name = "purchase_token")
  private String purchaseToken;

  //第三方支付平台的订单号
  @Column(name = "third_part_order_id")
  private String thirdPartOrderId;

}
