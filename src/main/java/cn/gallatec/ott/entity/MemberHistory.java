/*
 * JPA mapping of the member_history table, which keeps a user's course, title and play URL with a
 * history type. Only non-null columns are inserted and only changed columns are updated.
 */
package cn.gallatec.ott.entity;

import cn.gallatec.ott.enums.HistoryTypeEnum;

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
@Table(name = "member_history")
public class MemberHistory implements Serializable {

    @Id
    private Long id;

    private String uid;

    @Column(name = "course_id")
    private Long courseId;

    private String title;

    @Column(name = "play_url")
    private String playUrl;

    /**
     * Stored as the ordinal; TOPIC, the only constant, is 0.
     */
    @Enumerated(EnumType.ORDINAL)
    private HistoryTypeEnum type;

    @Column(name = "gmt_created")
    private Date gmtCreated;

    @Column(name = "gmt_modified")
    private Date gmtModified;
}
