/*
 * Product lookups: the products of a channel with a given status in sort order, or the single
 * product for a channel and pay type.
 */
package cn.gallatec.ott.repository;

import cn.gallatec.ott.data.BasicRepository;
import cn.gallatec.ott.entity.Product;
import cn.gallatec.ott.enums.BaseStatusEnum;
import cn.gallatec.ott.enums.PayTypeEnum;

import java.util.List;

public interface ProductRepository extends BasicRepository<Product> {

  List<Product> findByChannelCodeAndStatusOrderBySort(String channelCode, BaseStatusEnum status);

  /**
   * Null when none matches; more than one match makes the call fail.
   */
  Product findByChannelCodeAndPayType(String channelCode, PayTypeEnum payType);
}
