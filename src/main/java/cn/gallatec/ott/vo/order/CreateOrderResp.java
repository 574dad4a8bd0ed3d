/*
 * Serializable Lombok @Data bean describing a created order: ids, product text, Long prices, the
 * Channel entity itself and two QR-code strings.
 */
package cn.gallatec.ott.vo.order;

import cn.gallatec.ott.entity.Channel;

import java.io.Serializable;

import lombok.Data;

@Data
public class CreateOrderResp implements Serializable {

    private String uid;

    private String orderId;

    private Long pid;

    private String title;

    private String desc;

    private Long price;

    private Long firstMonthPrice;

    private Channel channel;

    private String qrCodeWx;

    private String qrCodeZfb;
}
