/*
 * JPA mapping of the course table. When the Long id is null, BasicRepositoryImpl.save generates
 * it. Hibernate writes only non-null columns on insert and only changed columns on update.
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
@Table(name = "course")
public class Course implements Serializable {

    @Id
    private Long id;

    private String code;

    private String title;

    @Column(name = "sub_title")
    private String subTitle;

    private Long price;

    @Column(name = "origin_price")
    private Long originPrice;

    private Long voucher;

    @Column(name = "gmt_created")
    private Date gmtCreated;

    @Column(name = "gmt_modified")
    private Date gmtModified;
}
