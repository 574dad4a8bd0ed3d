/*
 * JPA mapping of the continuous_order table. ChuangWeiRepo.authPay reads contractId, id, price and
 * uid from it to request a deduction. Only non-null columns are inserted and only changed columns
 * are updated.
 */
package cn.gallatec.ott.entity;

import cn.gallatec.ott.enums.PayStatusEnum;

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

@Entity
@DynamicInsert
@DynamicUpdate
@Data
@Table(name = "continuous_order")
public class ContinuousOrder implements Serializable {

    /**
     * Sent to ChuangWeiRepo's endpoint as orderNo.
     */
    @Id
    private Long id;

    private String uid;

    @Column(name = "order_id")
    private String orderId;

    @Column(name = "product_id")
    private Long productId;

    @Column(name = "product_name")
    private String productName;

    /**
     * Sent as its decimal string in deductMoney.
     */
    private Long price;

    @Column(name = "channel_code")
    private String channelCode;

    /**
     * Stored as the ordinal: UNPAID 0, SUCCESS 1.
     */
    @Enumerated(EnumType.ORDINAL)
    private PayStatusEnum status;

    @Column(name = "op_time")
    private String opTime;

    private String buyer;

    private String salt;

    /**
     * Sent as contractNo in the auto deduction request.
     */
    @Column(name = "contract_id")
    private String contractId;

    @Column(name = "original_order_no")
    private String originalOrderNo;

    @Column(name = "gmt_created")
    private Date gmtCreated;

    @Column(name = "gmt_modified")
    private Date gmtModified;
}
