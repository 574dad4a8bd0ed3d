/*
 * Serializable Lombok @Data bean pairing a list of Product entities with one Voucher.
 */
package cn.gallatec.ott.vo.order;

import cn.gallatec.ott.entity.Product;
import cn.gallatec.ott.entity.Voucher;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class MemberProductVO implements Serializable {

    private List<Product> productList;

    private Voucher voucher;
}
