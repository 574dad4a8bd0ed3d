/*
 * Device bindings for members: look one up by device code and type, pick a member's latest device
 * of a type, or remove one device–member pairing.
 */
package cn.gallatec.ott.repository;

import cn.gallatec.ott.data.BasicRepository;
import cn.gallatec.ott.entity.MemberDevice;
import cn.gallatec.ott.enums.DeviceTypeEnum;

import org.springframework.transaction.annotation.Transactional;

public interface MemberDeviceRepository extends BasicRepository<MemberDevice> {

  MemberDevice findByDeviceCodeAndType(String deviceCode, DeviceTypeEnum type);

  // 用户可有多台同类设备, 取最近的一台
  default MemberDevice findByUidAndType(String uid, DeviceTypeEnum type) {
    // Recency is judged by the highest id, not by any timestamp.
    return findFirstByUidAndTypeOrderByIdDesc(uid, type);
  }

  MemberDevice findFirstByUidAndTypeOrderByIdDesc(String uid, DeviceTypeEnum type);

  /**
   * Derived delete queries load the matching rows and then remove them, so they need a running
   * transaction.
   */
  @Transactional
  void deleteByDeviceCodeAndUid(String deviceCode, String uid);
}
