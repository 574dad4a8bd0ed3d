/*
 * JPA mapping of the play_log table, linking a user to a video and a play time. Generated Long id,
 * with dynamic insert and update.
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
@Table(name = "play_log")
public class PlayLog implements Serializable {

    @Id
    private Long id;

    private String uid;

    @Column(name = "video_id")
    private Long videoId;

    @Column(name = "play_time")
    private Integer playTime;

    @Column(name = "gmt_created")
    private Date gmtCreated;

    @Column(name = "gmt_modified")
    private Date gmtModified;
}
