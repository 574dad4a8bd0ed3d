/*
 * Answers channel queries in three ways: channels of one platform, one channel looked up by code
 * for a start screen, and a paged, filtered channel list. The start-screen lookup also records the
 * first channel code seen for each device. It reads all normal channels through a Redis value
 * under BaseConstant.START_IMG that expires after three minutes. On a cache miss it falls back to
 * the repository and refills the cache.
 */
package cn.gallatec.ott.service.impl;

import cn.gallatec.ott.entity.Channel;
import cn.gallatec.ott.entity.FirstLogin;
import cn.gallatec.ott.enums.BaseOrderEnum;
import cn.gallatec.ott.enums.BaseStatusEnum;
import cn.gallatec.ott.enums.PlatformTypeEnum;
import cn.gallatec.ott.helper.SortHelper;
import cn.gallatec.ott.page.OnePage;
import cn.gallatec.ott.repository.ChannelRepository;
import cn.gallatec.ott.repository.FirstLoginRepository;
import cn.gallatec.ott.result.ApiCode;
import cn.gallatec.ott.result.ApiResult;
import cn.gallatec.ott.service.ChannelService;
import cn.gallatec.ott.util.BaseConstant;
import cn.gallatec.ott.util.DateUtil;

import com.alibaba.fastjson.JSONArray;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class ChannelServiceImpl implements ChannelService {

	@Autowired
	private ChannelRepository channelRepository;

    @Autowired
    private RedisTemplate redisTemplate;

    @Autowired
    private FirstLoginRepository firstLoginRepository;


	@Override
	public ApiResult getChannel(PlatformTypeEnum platformType) {
	    // A missing platform is rejected before any query, with PARAMETER_ERROR.
	    if(platformType==null){
	        return ApiResult.error(ApiCode.PARAMETER_ERROR);
        }
		// Only channels with NORMAL status are returned, in their stored sort order.
		List<Channel> channelList = channelRepository.getAllByStatusAndPlatformTypeOrderBySort(BaseStatusEnum.NORMAL,platformType);
		return ApiResult.ok(channelList);
	}

	@Override
	public ApiResult getChannel(String code,String deviceCode) {
        // Both the channel code and the device code must be non-blank; otherwise the call returns
        // PARAMETER_ERROR.
        if(!StringUtils.isBlank(code)&&!StringUtils.isBlank(deviceCode)){

            FirstLogin firstLogin = firstLoginRepository.findByDeviceCode(deviceCode);
            // Only the first call for a device creates a record, so a later call from the same
            // device with another channel code keeps the original code and day.
            if(firstLogin==null){
                firstLogin = new FirstLogin();
                firstLogin.setChannelCode(code);
                firstLogin.setDeviceCode(deviceCode);
                firstLogin.setDay(DateUtil.getDateStr());
                firstLoginRepository.save(firstLogin);
            }

            List<Channel> channelList;
            // Status changes in the database can take up to three minutes to appear here, since
            // the cached list is used until it expires.
            Object jsonStr = redisTemplate.opsForValue().get(BaseConstant.START_IMG);
            if(!Objects.isNull(jsonStr)){
                channelList = JSONArray.parseArray(jsonStr.toString(),Channel.class);
            }else {
                channelList = channelRepository.getAllByStatus(BaseStatusEnum.NORMAL);
                redisTemplate.opsForValue().set(BaseConstant.START_IMG,JSONArray.toJSONString(channelList), 3,TimeUnit.MINUTES);
            }
            // Channel codes must be unique among normal channels, because Collectors.toMap throws
            // IllegalStateException on a duplicate key.
            Map<String ,Channel> map = channelList.stream().collect(Collectors.toMap(channel -> channel.getCode(),channel -> channel));
            Channel channel = map.get(code);
            // An unknown code still returns success, with null data.
            return ApiResult.ok(channel);
        }else {
            return ApiResult.error(ApiCode.PARAMETER_ERROR);
        }

	}

	@Override
	public ApiResult list(Channel channel, Integer pageNo, Integer pageSize) {
		if(StringUtils.isNotBlank(channel.getName())){
			// Wraps the name in % wildcards for a pattern match, which also changes the caller's
			// Channel object.
			channel.setName("%"+channel.getName()+"%");
		}
		// The status filter is always forced to NORMAL, whatever the caller passed.
		channel.setStatus(BaseStatusEnum.NORMAL);
		long count = channelRepository.count(channel);
		OnePage<Channel> onePage = new OnePage<>(count,pageNo,pageSize);
		// When nothing matches, it returns the empty page without running the page query.
		if (count == 0) {
			return ApiResult.ok(onePage);
		}
		// Results are ordered by channel code, ascending.
		List<Channel> channelList = channelRepository.find(channel, onePage.getStart(), onePage.getPageSize(), SortHelper.sortMap2Sort(new LinkedHashMap<String, BaseOrderEnum>() {
			{
				put("code", BaseOrderEnum.ASC);
			}
		}));
		onePage.setList(channelList);
		return ApiResult.ok(onePage);
	}
}
