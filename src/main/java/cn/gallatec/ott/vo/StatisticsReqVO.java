/*
 * Query for one channel's daily reports between a start date and an end date.
 */
package cn.gallatec.ott.vo;

import java.io.Serializable;

import lombok.Data;

@Data
public class StatisticsReqVO implements Serializable {

    private String channel;

    private String startDate;

    private String endDate;
}
