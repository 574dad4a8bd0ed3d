/*
 * Serializable Lombok @Data bean of order-sync fields; price is a Long, the identifiers Strings.
 */
package cn.gallatec.ott.vo.order;

import java.io.Serializable;

import lombok.Data;

@Data
public class SyncOrderVO implements Serializable {

    private String mobileNo;

    private String channelCode;

    private String productId;

    private String name;

    private Long price;

    private String tradeNo;
}
