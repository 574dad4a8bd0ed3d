/*
 * Spring Data repository for Member rows, looked up by one identifier or by a combination of
 * fields.
 */
package cn.gallatec.ott.repository;

import cn.gallatec.ott.data.BasicStringRepository;
import cn.gallatec.ott.entity.Member;

import java.util.List;

import org.springframework.data.jpa.repository.Query;

public interface MemberRepository extends BasicStringRepository<Member> {

  /**
   * Returns a single Member, so more than one row with the same union id raises an error;
   * findByUnionIdOne avoids this by taking the earliest.
   */
  Member findByUnionId(String unionId);

  Member findByMobileNo(String mobileNo);

  Member findByExtraOpenId(String extraOpenId);

  List<Member> getByEidAndMobileNoAndNickName(String eid, String mobileNo, String nickName);

  Member findByOpenId(String openId);

  /**
   * Orders by creation time and keeps the first row, giving the oldest Member when union ids
   * repeat.
   */
  @Query(value = "select * from member where union_id = ?1 order by gmt_created  limit 1",nativeQuery = true)
  Member findByUnionIdOne(String unionId);

}
