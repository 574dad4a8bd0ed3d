/*
 * Maps a topic row: its code, title, images, template code and status, with creation and change
 * times. Only non-null columns are inserted and only changed ones updated. The Long id has no
 * generator here.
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
@Table(name = "topic")
public class Topic implements Serializable {

    @Id
    private Long id;

    private String code;

    private String title;

    private String icon;

    @Column(name = "bg_img")
    private String bgImg;

    @Column(name = "cover_img")
    private String coverImg;

    @Column(name = "template_code")
    private String templateCode;

    /**
     * Ordinal storage ties stored values to the order of the BaseStatusEnum constants.
     */
    @Enumerated(EnumType.ORDINAL)
    private BaseStatusEnum status;

    @Column(name = "gmt_created")
    private Date gmtCreated;

    @Column(name = "gmt_modified")
    private Date gmtModified;
}
