/*
 * Request body naming a member, a title, and a day count sent as a string.
 */
package cn.gallatec.ott.vo;

import java.io.Serializable;

import lombok.Data;

@Data
public class MemberAuthReq implements Serializable {

    private String uid;

    private String title;

    private String addDays;
}
