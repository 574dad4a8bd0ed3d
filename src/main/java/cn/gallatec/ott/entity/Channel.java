/*
 * JPA mapping of the channel table, with Lombok generating the accessors, equals and hashCode.
 * DynamicInsert writes only non-null columns, and DynamicUpdate writes only changed ones, which
 * fits the non-null merge in BasicRepositoryImpl.save.
 */
package cn.gallatec.ott.entity;

import cn.gallatec.ott.enums.BaseStatusEnum;
import cn.gallatec.ott.enums.PlatformTypeEnum;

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
@Table(name = "channel")
public class Channel implements Serializable {

    /**
     * A Long id, so BasicRepositoryImpl.save fills in a snowflake id when it is null.
     */
    @Id
    private Long id;

    private String code;

    private String name;

    @Column(name = "start_img")
    private String startImg;

    /**
     * Stored as the ordinal (ANDROID 0, IOS 1), so reordering the enum changes the meaning of
     * existing rows.
     */
    @Enumerated(EnumType.ORDINAL)
    @Column(name = "platform_type")
    private PlatformTypeEnum platformType;

    @Column(name = "pay_type")
    private Integer payType;

    private Integer sort;

    @Enumerated(EnumType.ORDINAL)
    private BaseStatusEnum status;

    @Column(name = "gmt_created")
    private Date gmtCreated;

    @Column(name = "gmt_modified")
    private Date gmtModified;
}
