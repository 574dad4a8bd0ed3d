/*
 * VoucherLog persistence with only the operations inherited from BasicRepository.
 */
package cn.gallatec.ott.repository;

import cn.gallatec.ott.data.BasicRepository;
import cn.gallatec.ott.entity.VoucherLog;

public interface VoucherLogRepository extends BasicRepository<VoucherLog> {
}
