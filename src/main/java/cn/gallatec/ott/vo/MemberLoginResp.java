/*
 * Login response with the member entity and whether the login is as a visitor.
 */
package cn.gallatec.ott.vo;

import cn.gallatec.ott.entity.Member;

import java.io.Serializable;

import lombok.Data;

@Data
public class MemberLoginResp implements Serializable {

    private Boolean visitor;

    private Member member;
}
