/*
 * Serializable Lombok @Data bean of a member order; addDays, price and both timestamps are
 * Strings, while orderStatus is the OrderStatusEnum.
 */
package cn.gallatec.ott.vo.order;

import cn.gallatec.ott.enums.OrderStatusEnum;

import java.io.Serializable;

import lombok.Data;

@Data
public class MemberOrderVO implements Serializable {

    private String uid;

    private String productName;

    private String version;

    private String addDays;

    private String price;

    private OrderStatusEnum orderStatus;

    private String createTime;

    private String updateTime;
}
