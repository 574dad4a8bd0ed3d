/*
 * Serializable Lombok @Data bean of a member's authorization, with every time held as a String.
 */
package cn.gallatec.ott.vo.order;

import java.io.Serializable;

import lombok.Data;

@Data
public class MemberAuthVO implements Serializable {

    private String uid;

    private String productName;

    private String startTime;

    private String endTime;

    private String createTime;

    private String updateTime;
}
