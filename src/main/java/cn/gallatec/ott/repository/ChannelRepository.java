/*
 * Channel lookups whose queries follow from the method names: by status, by status and platform
 * ordered by sort, or by code.
 */
package cn.gallatec.ott.repository;

import cn.gallatec.ott.data.BasicRepository;
import cn.gallatec.ott.entity.Channel;
import cn.gallatec.ott.enums.BaseStatusEnum;
import cn.gallatec.ott.enums.PlatformTypeEnum;

import java.util.List;

public interface ChannelRepository extends BasicRepository<Channel> {

  List<Channel> getAllByStatusAndPlatformTypeOrderBySort(BaseStatusEnum status, PlatformTypeEnum platformType);

  List<Channel> getAllByStatus(BaseStatusEnum status);

  /**
   * Returns null when no channel has the code; more than one match makes the call fail.
   */
  Channel findByCode(String code);
}
