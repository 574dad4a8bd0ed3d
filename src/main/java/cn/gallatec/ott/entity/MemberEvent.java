/*
 * JPA mapping of the member_event table, which records actions with their target and channel. Only
 * non-null columns are inserted and only changed columns are updated.
 */
package cn.gallatec.ott.entity;

import cn.gallatec.ott.enums.DeviceTypeEnum;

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
@Table(name = "member_event")
public class MemberEvent implements Serializable {

    @Id
    private Long id;

    private String uid;

    private String action;

    private String content;

    @Column(name = "target_type")
    private String targetType;

    @Column(name = "target_id")
    private String targetId;

    private String channel;

    /**
     * Stored as the ordinal; TV, the only constant, is 0.
     */
    @Enumerated(EnumType.ORDINAL)
    @Column(name = "device_type")
    private DeviceTypeEnum deviceType;

    @Column(name = "gmt_created")
    private Date gmtCreated;
}
