/*
 * Serializable Lombok @Data bean of pay-request fields, all held as String, including totalFee and
 * productId, so any numeric formatting is the caller's.
 */
package cn.gallatec.ott.vo.order;

import java.io.Serializable;

import lombok.Data;

@Data
public class EfunPayVO implements Serializable {

    private String appCode;

    private String bizCode;

    private String payAppChannel;

    private String uid;

    private String outTradeNo;

    private String productId;

    private String subject;

    private String body;

    private String totalFee;

    private String spbillCreateIp;
}
