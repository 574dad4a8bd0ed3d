package cn.gallatec.ott.service;

import cn.gallatec.ott.entity.Channel;
import cn.gallatec.ott.enums.PlatformTypeEnum;
import cn.gallatec.ott.result.ApiResult;

public interface ChannelService {

    /**
     * 根据平台获取渠道列表
     * @param platformType
     * @return
     */
    ApiResult getChannel(PlatformTypeEnum platformType);

    /**
     * 获取启动屏
     * @param code
     * @param deviceCode
     * @return
     */
    ApiResult getChannel(String code,String deviceCode);

    /**
     * 分页获取渠道列表
     * @param channel
     * @param pageNo
     * @param pageSize
     * @return
     */
    ApiResult list(Channel channel ,Integer pageNo, Integer pageSize);
}
