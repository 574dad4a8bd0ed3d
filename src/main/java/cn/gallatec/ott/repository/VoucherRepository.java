/*
 * Voucher lookups by member.
 */
package cn.gallatec.ott.repository;

import cn.gallatec.ott.data.BasicRepository;
import cn.gallatec.ott.entity.Voucher;

import java.util.Date;

public interface VoucherRepository extends BasicRepository<Voucher> {

  /**
   * Passing the current time finds a voucher still valid; After is strict, so endTime must be
   * later.
   */
  Voucher findByUidAndEndTimeAfter(String uid, Date endTime);

  Voucher findByUid(String uid);
}
