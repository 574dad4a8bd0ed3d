/*
 * Maps a voucher row that holds a member uid, an amount as a Long and an end time. Only non-null
 * columns are inserted and only changed columns updated, and the id has no generator.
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
@Table(name = "voucher")
public class Voucher implements Serializable {

    @Id
    private Long id;

    private String uid;

    private Long amount;

    @Column(name = "end_time")
    private Date endTime;

    @Column(name = "gmt_created")
    private Date gmtCreated;

    @Column(name = "gmt_modified")
    private Date gmtModified;
}
