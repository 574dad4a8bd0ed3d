/*
 * Maps one entry of a topic, such as a video. topicId points at the owning Topic row, and sort
 * sets the order when TopicRelationRepository lists a topic's entries. The free flag and the
 * status are both stored as enum ordinals, so changing the order of the enum constants remaps
 * existing rows. Only non-null or changed columns are written.
 */
package cn.gallatec.ott.entity;

import cn.gallatec.ott.enums.BaseStatusEnum;
import cn.gallatec.ott.enums.FreeEnum;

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
@Table(name = "topic_relation")
public class TopicRelation implements Serializable {

    @Id
    private Long id;

    @Column(name = "topic_id")
    private Long topicId;

    private String code;

    @Column(name = "target_name")
    private String targetName;

    @Column(name = "target_content")
    private String targetContent;

    @Column(name = "target_type")
    private Integer targetType;

    @Enumerated(EnumType.ORDINAL)
    private FreeEnum free;

    private String icon;

    private Integer sort;

    @Enumerated(EnumType.ORDINAL)
    private BaseStatusEnum status;

    @Column(name = "gmt_created")
    private Date gmtCreated;

    @Column(name = "gmt_modified")
    private Date gmtModified;
}
