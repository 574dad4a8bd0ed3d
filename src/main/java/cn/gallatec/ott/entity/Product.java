/*
 * JPA mapping of the product table: channel code, pay type, day count, several price columns, a
 * date range held as strings, sort order and status. Hibernate writes only non-null columns on
 * insert and only changed ones on update.
 */
package cn.gallatec.ott.entity;

import cn.gallatec.ott.enums.BaseStatusEnum;
import cn.gallatec.ott.enums.PayTypeEnum;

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
@Table(name = "product")
public class Product implements Serializable {

    @Id
    private Long id;

    @Column(name = "channel_code")
    private String channelCode;

    private String title;

    /**
     * Stored as the ordinal: MONTH 0, YEAR 1, CONSECUTIVE_MONTH 2. That order differs from
     * OrderTypeEnum, so the two enums cannot be converted by position.
     */
    @Enumerated(EnumType.ORDINAL)
    @Column(name = "pay_type")
    private PayTypeEnum payType;

    private Integer days;

    private Long price;

    @Column(name = "original_price")
    private Long originalPrice;

    @Column(name = "sale_price")
    private Long salePrice;

    @Column(name = "first_month_price")
    private Long firstMonthPrice;

    @Column(name = "start_date")
    private String startDate;

    @Column(name = "end_date")
    private String endDate;

    private Integer sort;

    /**
     * Stored as the ordinal: ABNORMAL 0, NORMAL 1.
     */
    @Enumerated(EnumType.ORDINAL)
    private BaseStatusEnum status;

    @Column(name = "gmt_created")
    private Date gmtCreated;

    @Column(name = "gmt_modified")
    private Date gmtModified;
}
