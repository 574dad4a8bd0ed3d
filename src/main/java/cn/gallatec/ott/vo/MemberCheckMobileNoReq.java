/*
 * Request pairing a mobile number with a code to check against it.
 */
package cn.gallatec.ott.vo;

import java.io.Serializable;

import lombok.Data;

@Data
public class MemberCheckMobileNoReq implements Serializable {

    private String mobileNo;

    private String code;
}
