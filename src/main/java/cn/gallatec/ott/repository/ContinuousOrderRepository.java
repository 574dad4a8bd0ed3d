/*
 * Looks up continuous orders either as a list by product, operation time and payment status, or
 * singly by order id.
 */
package cn.gallatec.ott.repository;

import cn.gallatec.ott.data.BasicRepository;
import cn.gallatec.ott.entity.ContinuousOrder;
import cn.gallatec.ott.enums.PayStatusEnum;

import java.util.List;

public interface ContinuousOrderRepository extends BasicRepository<ContinuousOrder> {

    List<ContinuousOrder> findByProductIdAndOpTimeAndStatus(Long productId, String opTime, PayStatusEnum status);

    ContinuousOrder findByOrderId(String orderId);

    /**
     * Narrower than findByOrderId because both the order id and the contract id must match.
     */
    ContinuousOrder findByOrderIdAndContractId(String orderId, String contractId);
}
