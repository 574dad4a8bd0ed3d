/*
 * Serializable Lombok @Data bean of order-creation inputs; productId, productType and firstMonth
 * are references, so unset means null.
 */
package cn.gallatec.ott.vo.order;

import cn.gallatec.ott.enums.ProductTypeEnum;

import java.io.Serializable;

import lombok.Data;

@Data
public class CreateOrderReq implements Serializable {

    private String uid;

    private String channel;

    private Long productId;

    private ProductTypeEnum productType;

    private Boolean firstMonth;

    private String payType;
}
