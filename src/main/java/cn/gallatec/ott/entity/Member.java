/*
 * Maps one row of the member table to a bean whose accessors, equals and toString come from
 * Lombok. The key is the string uid, which has no generator, so it must be set before saving.
 * @DynamicInsert and @DynamicUpdate make Hibernate write only non-null columns on insert and only
 * changed columns on update.
 */
package cn.gallatec.ott.entity;

import cn.gallatec.ott.enums.BaseStatusEnum;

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
@Table(name = "member")
public class Member implements Serializable {

    @Id
    private String uid;

    private String eid;

    @Column(name = "mobile_no")
    private String mobileNo;

    @Column(name = "nick_name")
    private String nickName;

    private String avatar;

    private Integer gender;

    @Column(name = "open_id")
    private String openId;

    @Column(name = "union_id")
    private String unionId;

    @Column(name = "extra_open_id")
    private String extraOpenId;

    private String channel;

    /**
     * Stored as the enum's ordinal, so reordering or inserting BaseStatusEnum constants changes
     * what existing rows mean.
     */
    @Enumerated(EnumType.ORDINAL)
    private BaseStatusEnum status;

    @Column(name = "gmt_created")
    private Date gmtCreated;

    @Column(name = "gmt_modified")
    private Date gmtModified;
}
