package cn.gallatec.ott.service;

import cn.gallatec.ott.enums.PayTypeEnum;
import cn.gallatec.ott.result.ApiResult;
import cn.gallatec.ott.vo.order.CreateOrderReq;
import cn.gallatec.ott.vo.order.SyncOrderVO;

/**
 * Order operations return ApiResult, except the batch routines declared void. Those take no
 * arguments and report nothing back to the caller.
 */
public interface OrderService {

    /**
     * 创建订单
     * @param createOrderReq
     * @return
     */
    ApiResult create(CreateOrderReq createOrderReq) ;

    /**
     * 获取用户订单信息
     * @param channelCode
     * @param uid
     * @return
     */
    ApiResult memberProduct(String channelCode,String uid);

    /**
     * 获取课程价格
     * @param channel
     * @param courseId
     * @param uid
     * @return
     */
    ApiResult coursePrice(String channel,Long courseId,String uid);

    /**
     * 订单更新
     * @param out_trade_no
     * @param uniqueCode
     * @return
     */
    ApiResult updateOrder(String out_trade_no,String uniqueCode);

    /**
     * 创建连续包月订单
     * @param createOrderReq
     * @return
     */
    ApiResult createContinuousOrder(CreateOrderReq createOrderReq);

    /**
     * 用户购买历史
     * @param uid
     * @return
     */
    ApiResult memberOrderHistory(String uid);

    /**
     * 连续包月订单自动续费
     * @param eOrderNo
     * @param buyer
     * @param salt
     * @param contractId
     */
    ApiResult updateContinuousOrder(Long eOrderNo,String buyer,String salt,String contractId);

    /**
     * 取消连续包月
     * @param id
     * @return
     */
    ApiResult cancelContinuousOrder(Long id);

    /**
     * 赠送会员
     * @param uid
     * @param title
     * @param channelCode
     * @return
     */
    ApiResult giveFreeVip(String uid,String title,String channelCode);

    /**
     * 连续包月
     */
    void continuousOrder();


    /**
     * 当贝连续包月处理
     */
    void continuousDangBeiOrder();

    /**
     * iaas 订单
     * @param orderId
     * @return
     */
    ApiResult iaasOrderInfo(String orderId);

    /**
     * 免密支付
     * @param out_trade_no
     */
    ApiResult updateEfunPayOrder(String out_trade_no);

    /**
     * 同步订单
     * @param syncOrderVO
     * @return
     */
    ApiResult syncOrder(SyncOrderVO syncOrderVO);


    /*
    * 联通同步订单
     */
    ApiResult createSyncTjUnicomOrder(PayTypeEnum payType,String recordSequenceId,String userId);


    /**
     * This takes the same request type as create and chuangweiCreate, so the same request object
     * can feed all three.
     */
    ApiResult sign(CreateOrderReq createOrderReq);

    ApiResult chuangweiCreate(CreateOrderReq createOrderReq);

    /**
     * Like continuousOrder and continuousDangBeiOrder, this has no parameters and no result. Any
     * outcome shows only in stored state.
     */
    void continuousChuangWeiOrder();

    /**
     * This overload adds protocolNo. Calls that pass two strings resolve to the earlier
     * updateOrder(out_trade_no, uniqueCode).
     */
    ApiResult updateOrder(String orderNo, String uniqueCode, String protocolNo);
}
