/*
 * Serializable Lombok @Data bean of one order-history row: name, Long price and originalPrice,
 * order type, Date start and end, and base status.
 */
package cn.gallatec.ott.vo.order;

import cn.gallatec.ott.enums.BaseStatusEnum;
import cn.gallatec.ott.enums.OrderTypeEnum;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
public class MemberOrderHistoryVO implements Serializable {

    private String name;

    private Long price;

    private Long originalPrice;

    private OrderTypeEnum type;

    private Date startTime;

    private Date endTime;

    private BaseStatusEnum status;
}
