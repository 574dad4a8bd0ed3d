/*
 * JPA mapping of the voucher_log table: an amount tied to a user, an order and a course. Generated
 * Long id, with a creation timestamp only.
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
@Table(name = "voucher_log")
public class VoucherLog implements Serializable {

    @Id
    private Long id;

    private String uid;

    private Long amount;

    /**
     * A plain integer code; no enum is mapped to it.
     */
    private Integer type;

    @Column(name = "order_id")
    private String orderId;

    @Column(name = "course_id")
    private Long courseId;

    @Column(name = "gmt_created")
    private Date gmtCreated;
}
