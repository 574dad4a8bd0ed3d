/*
 * Exposes two read-only GET endpoints under /channel. Each passes its parameters straight to
 * ChannelService and returns the ApiResult unchanged, so the controller holds no state or logic of
 * its own.
 */
package cn.gallatec.ott.controller;

import cn.gallatec.ott.enums.PlatformTypeEnum;
import cn.gallatec.ott.result.ApiResult;
import cn.gallatec.ott.service.ChannelService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/channel")
public class ChannelController {


    @Autowired
    private ChannelService channelService;

    /**
     * 获取渠道列表以及设备码
     * @param platformType
     * @return
     */
    @GetMapping
    public ApiResult getChannel(PlatformTypeEnum platformType){
        // platformType has no annotation, so Spring binds it from a request parameter of the same
        // name. If that parameter is missing, null is passed on to the service.
        return channelService.getChannel(platformType);
    }

    /**
     * 获取渠道详情
     * @param code
     * @param deviceCode
     * @return
     */
    @GetMapping("/{code}/{deviceCode}")
    public ApiResult getChannel(@PathVariable(name = "code") String code,@PathVariable(name = "deviceCode") String deviceCode){
        // Both path segments are required, so a request to /channel/{code} alone never reaches
        // this method.
        return channelService.getChannel(code,deviceCode);
    }
}
