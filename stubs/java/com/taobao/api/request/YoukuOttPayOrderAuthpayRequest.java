/*
 * Stands in for com.taobao.api.request.YoukuOttPayOrderAuthpayRequest of the Youku OTT TOP SDK
 * (API youku.ott.pay.order.authpay, auto pay of a continuous monthly order), a class that no
 * package registry serves. Written on the served com.taobao.api.BaseTaobaoRequest.
 */
package com.taobao.api.request;

import com.taobao.api.ApiRuleException;
import com.taobao.api.BaseTaobaoRequest;
import com.taobao.api.internal.util.RequestCheckUtils;
import com.taobao.api.internal.util.TaobaoHashMap;
import com.taobao.api.response.YoukuOttPayOrderAuthpayResponse;

import java.util.Map;

public class YoukuOttPayOrderAuthpayRequest extends BaseTaobaoRequest<YoukuOttPayOrderAuthpayResponse> {

    /** buyer account at the content provider */
    private String buyer;

    /** first order number of the continuous monthly contract */
    private String originalOrderNo;

    /** order number of this deduction */
    private String orderNo;

    /** product id configured for continuous monthly pay */
    private String productId;

    /** notify url */
    private String callbackUrl;

    public String getBuyer() {
        return buyer;
    }

    public void setBuyer(String buyer) {
        this.buyer = buyer;
    }

    public String getOriginalOrderNo() {
        return originalOrderNo;
    }

    public void setOriginalOrderNo(String originalOrderNo) {
        this.originalOrderNo = originalOrderNo;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    @Override
    public String getApiMethodName() {
        return "youku.ott.pay.order.authpay";
    }

    @Override
    public Map<String, String> getTextParams() {
        TaobaoHashMap txtParams = new TaobaoHashMap();
        txtParams.put("buyer", this.buyer);
        txtParams.put("original_order_no", this.originalOrderNo);
        txtParams.put("order_no", this.orderNo);
        txtParams.put("product_id", this.productId);
        txtParams.put("callback_url", this.callbackUrl);
        if (this.udfParams != null) {
            txtParams.putAll(this.udfParams);
        }
        return txtParams;
    }

    @Override
    public Class<YoukuOttPayOrderAuthpayResponse> getResponseClass() {
        return YoukuOttPayOrderAuthpayResponse.class;
    }

    @Override
    public void check() throws ApiRuleException {
        RequestCheckUtils.checkNotEmpty(buyer, "buyer");
        RequestCheckUtils.checkNotEmpty(originalOrderNo, "original_order_no");
        RequestCheckUtils.checkNotEmpty(orderNo, "order_no");
        RequestCheckUtils.checkNotEmpty(productId, "product_id");
    }
}
