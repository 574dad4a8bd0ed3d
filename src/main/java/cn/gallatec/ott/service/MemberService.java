package cn.gallatec.ott.service;

import cn.gallatec.ott.entity.Member;
import cn.gallatec.ott.enums.ProductVersionEnum;
import cn.gallatec.ott.result.ApiResult;
import cn.gallatec.ott.vo.MemberAuthReq;
import cn.gallatec.ott.vo.MemberLoginReq;
import cn.gallatec.ott.vo.MemberMobileLoginReq;

/**
 * Every operation reports its outcome through an ApiResult value rather than a dedicated return
 * type. Callers read the payload and the code from that result.
 */
public interface MemberService {

	/**
	 * 手机号登陆
	 * @param memberLoginReq
	 * @return
	 */
	ApiResult loginOrRegister(MemberLoginReq memberLoginReq);

	/**
	 * 根据手机号查询用户信息
	 * @param mobileNo
	 * @return
	 */
	ApiResult findMemberByMobileNo(String mobileNo);

	/**
	 * 根据uid查询用户
	 * @param uid
	 * @return
	 */
	ApiResult findByUid(String uid);

	/**
	 * 手机号登陆或注册
	 * @param memberMobileLoginReq
	 * @return
	 */
	ApiResult mobileNoLoginOrRegister(MemberMobileLoginReq memberMobileLoginReq);

	/**
	 * 手机号绑定
	 * @param uid
	 * @param mobileNo
	 * @return
	 */
	ApiResult mobileNoBind(String uid, String mobileNo);

	/**
	 * 注销
	 * @param deviceCode
	 * @param uid
	 * @return
	 */
	ApiResult logOut(String deviceCode,String uid);

	/**
	 * 用户校验
	 * @param appKey
	 * @param appToken
	 * @return
	 */
	ApiResult auth(String appKey, String appToken);

	/**
	 * 第三方登陆
	 * @param memberLoginReq
	 * @return
	 */
	ApiResult partnerLogin(MemberLoginReq memberLoginReq);

	/**
	 * 客户列表
	 * @param member
	 * @param pageNo
	 * @param pageSize
	 * @return
	 */
	ApiResult getMemberList(Member member, Integer pageNo, Integer pageSize);

	/**
	 * 获取用户订单信息
	 * @param uid
	 * @param productName
	 * @param productVersion
	 * @return
	 */
	ApiResult getMemberOrder(String uid, String productName, ProductVersionEnum productVersion);

	/**
	 * 获取用户权限信息
	 * @param uid
	 * @param productName
	 * @return
	 */
	ApiResult getMemberAuth(String uid, String productName);

	/**
	 * 插入权限表
	 * @param memberAuthReq
	 * @return
	 */
	ApiResult insertMemberAuth(MemberAuthReq memberAuthReq);

	/**
	 * 手机号注册
	 * @param mobileNo
	 * @return
	 */
	ApiResult mobileRegister(String mobileNo);

	/**
	 * 修改用户信息
	 * @param member
	 * @return
	 */
	 ApiResult updateMember(Member member);



	/**
	 * 查询用户信息
	 * @param uid
	 * @return
	 */
	ApiResult  info(String uid);


	/**
	 * 查询用户信息
	 * @param memberLoginReq
	 * @return
	 */
	ApiResult info(MemberLoginReq memberLoginReq);
}
