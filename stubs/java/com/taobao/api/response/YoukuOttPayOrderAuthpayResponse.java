/*
 * Stands in for com.taobao.api.response.YoukuOttPayOrderAuthpayResponse of the Youku OTT TOP SDK
 * (answer of youku.ott.pay.order.authpay), a class that no package registry serves.
 * Written on the served com.taobao.api.TaobaoResponse.
 */
package com.taobao.api.response;

import com.taobao.api.TaobaoObject;
import com.taobao.api.TaobaoResponse;
import com.taobao.api.internal.mapping.ApiField;

public class YoukuOttPayOrderAuthpayResponse extends TaobaoResponse {

    private static final long serialVersionUID = 1L;

    /** result of the deduction request */
    @ApiField("result")
    private Result result;

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public static class Result extends TaobaoObject {

        private static final long serialVersionUID = 1L;

        @ApiField("success")
        private Boolean success;

        /** order number of this deduction */
        @ApiField("order_no")
        private String orderNo;

        /** first order number of the contract */
        @ApiField("cp_order_no")
        private String cpOrderNo;

        @ApiField("message")
        private String message;

        public Boolean getSuccess() {
            return success;
        }

        public void setSuccess(Boolean success) {
            this.success = success;
        }

        public String getOrderNo() {
            return orderNo;
        }

        public void setOrderNo(String orderNo) {
            this.orderNo = orderNo;
        }

        public String getCpOrderNo() {
            return cpOrderNo;
        }

        public void setCpOrderNo(String cpOrderNo) {
            this.cpOrderNo = cpOrderNo;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
