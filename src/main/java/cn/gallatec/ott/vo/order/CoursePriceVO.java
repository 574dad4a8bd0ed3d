/*
 * Pricing view grouping a course with its product, a voucher and an authorization time.
 */
package cn.gallatec.ott.vo.order;

import cn.gallatec.ott.entity.Course;
import cn.gallatec.ott.entity.Product;
import cn.gallatec.ott.entity.Voucher;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
public class CoursePriceVO implements Serializable {

    private Course course;

    private Product product;

    private Voucher voucher;

    private Date authTime;
}
