/*
 * JPA mapping of the first_login table, keyed by a generated Long id. It has a creation timestamp
 * but no modification column.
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
@Table(name = "first_login")
public class FirstLogin implements Serializable {

    @Id
    private Long id;

    @Column(name = "device_code")
    private String deviceCode;

    @Column(name = "channel_code")
    private String channelCode;

    private String day;

    @Column(name = "gmt_created")
    private Date gmtCreated;
}
