/*
 * JPA entity mapped to the daily_report table, holding one row of per-channel daily statistics. It
 * stores visit and unique-visitor counts, paying-user counts by plan, conversion and VIP ratios
 * kept as strings, play counts and timestamps. Lombok @Data generates the accessors, equals and
 * hashCode. DynamicInsert leaves null properties out of INSERT statements, and DynamicUpdate
 * writes only changed columns on UPDATE.
 */
package cn.gallatec.ott.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

@Entity
@DynamicInsert
@DynamicUpdate
@Data
@Table(name = "daily_report")
public class DailyReport implements Serializable {
    /**
     * No generation strategy is declared, so the id must be set before the entity is persisted.
     */
    @Id
    private Long id;

    @Column(name = "channel")
    private String channel;

    @Column(name = "channel_name")
    private String channelName;


    private String  day;


    private Integer vv;

    private Integer uv;

    //月付用户数
    @Column(name = "monthly_payment")
    private Integer monthlyPayment;

    //年费用户数
    @Column(name = "yearly_payment")
    private Integer yearlyPayment;

    //老用户数
    @Column(name = "consecutive_monthly")
    private Integer consecutiveMonthly;
    //月付转化率
    @Column(name = "monthly_conversion")
    private String monthlyConversion;

    //年费转化率
    @Column(name = "yearly_conversion")
    private String yearlyConversion;

    //连续包月转化率
    @Column(name = "consecutive_conversion")
    private String consecutiveConversion;

    //总转化率
    @Column(name = "total_conversion")
    private String totalConversion;
    @Column(name = "total_payment")
    private Integer totalPayment;

    //vip_uv
    @Column(name = "vip_uv")
    private  Integer vipUv;

    //vip待过期
    @Column(name = "wait_vip_uv")
    private Integer waitVipUv;

    @Column(name = "vip_proportion")
    //vip占比
    private String vipProportion;

    //启播数
    @Column(name = "total_play")
    private Integer totalPlay;

    //人均启播次数
    @Column(name = "per_capita_play")
    private String perCapitaPlay;

    /**
     * Nothing in this class fills these timestamps; they hold whatever the saving code sets.
     */
    @Column(name = "gmt_created")
    private Date gmtCreated;

    @Column(name = "gmt_modified")
    private Date gmtModified;

    @Column(name = "total_first_login")
    private Integer totalFirstLogin;
}
