/*
 * Maps one row of member_device, which links a member's uid to a device code and device type. The
 * Long id has no generator, so it must be set before persisting. Only non-null or changed columns
 * are written, and the type is stored by ordinal position.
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
@Table(name = "member_device")
public class MemberDevice implements Serializable {

    @Id
    private Long id;

    private String uid;

    @Column(name = "device_code")
    private String deviceCode;

    @Enumerated(EnumType.ORDINAL)
    private DeviceTypeEnum type;

    @Column(name = "gmt_created")
    private Date gmtCreated;

    @Column(name = "gmt_modified")
    private Date gmtModified;
}
