/*
 * Authorization state returned by AuthServiceImpl: type "1" with a time range when valid, "0"
 * otherwise.
 */
package cn.gallatec.ott.vo;

import java.io.Serializable;

import lombok.Data;

@Data
public class AuthVO implements Serializable {

    private String type;

    private String startTime;

    private String endTime;
}
