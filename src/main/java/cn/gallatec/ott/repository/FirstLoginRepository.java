/*
 * Spring Data repository for FirstLogin rows, fetched by device code or counted per day and
 * channel.
 */
package cn.gallatec.ott.repository;

import cn.gallatec.ott.data.BasicRepository;
import cn.gallatec.ott.entity.FirstLogin;

import org.springframework.data.jpa.repository.Query;

public interface FirstLoginRepository extends BasicRepository<FirstLogin> {

  FirstLogin findByDeviceCode(String deviceCode);

  /**
   * Native count, so the day string must match the stored column value exactly.
   */
  @Query(value = "select count(*) from first_login where day = ?1 AND channel_code = ?2", nativeQuery = true)
  Integer getUserCount(String day, String channelCode);

}
