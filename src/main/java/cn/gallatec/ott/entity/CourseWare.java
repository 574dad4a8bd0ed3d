/*
 * JPA mapping of the course_ware table, holding one playable item of a course.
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
@Table(name = "course_ware")
public class CourseWare implements Serializable {

    @Id
    private Long id;

    /**
     * A plain Long column with no mapped relation, so matching it to Course rows is left to
     * queries.
     */
    @Column(name = "course_id")
    private Long courseId;

    private String title;

    @Column(name = "play_url")
    private String playUrl;

    @Column(name = "gmt_created")
    private Date gmtCreated;

    @Column(name = "gmt_modified")
    private Date gmtModified;
}
