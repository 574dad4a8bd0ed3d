/*
 * Logs members in or registers them through several entry points: device code with open or union
 * id, mobile number, and partner extra open id. When no local member matches, it asks the user
 * repository to register, and on an empty reply to log in. It then saves a new local Member built
 * from the returned "uid" and "eid". Every successful login ends by rebinding the device to the
 * member through saveDevice and handing a login event to the executor. The class also pages
 * members and lists a member's orders and authorizations, keeping only rows whose title contains a
 * given product name.
 */
package cn.gallatec.ott.service.impl;

import cn.gallatec.ott.entity.Member;
import cn.gallatec.ott.entity.MemberDevice;
import cn.gallatec.ott.enums.ActionEnum;
import cn.gallatec.ott.enums.BaseStatusEnum;
import cn.gallatec.ott.enums.DeviceTypeEnum;
import cn.gallatec.ott.enums.OrderStatusEnum;
import cn.gallatec.ott.enums.ProductVersionEnum;
import cn.gallatec.ott.page.OnePage;
import cn.gallatec.ott.repo.AuthRepo;
import cn.gallatec.ott.repo.OrderRepo;
import cn.gallatec.ott.repo.UserRepo;
import cn.gallatec.ott.repository.CourseRepository;
import cn.gallatec.ott.repository.MemberDeviceRepository;
import cn.gallatec.ott.repository.MemberRepository;
import cn.gallatec.ott.result.ApiCode;
import cn.gallatec.ott.result.ApiResult;
import cn.gallatec.ott.service.AuthService;
import cn.gallatec.ott.service.MemberEventService;
import cn.gallatec.ott.service.MemberService;
import cn.gallatec.ott.service.OrderService;
import cn.gallatec.ott.util.BaseConstant;
import cn.gallatec.ott.vo.AuthVO;
import cn.gallatec.ott.vo.MemberAuthReq;
import cn.gallatec.ott.vo.MemberLoginReq;
import cn.gallatec.ott.vo.MemberLoginResp;
import cn.gallatec.ott.vo.MemberMobileLoginReq;
import cn.gallatec.ott.vo.order.MemberAuthVO;
import cn.gallatec.ott.vo.order.MemberOrderVO;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class MemberServiceImpl implements MemberService {

    private static final Logger log = LoggerFactory.getLogger(MemberServiceImpl.class);

    @Autowired
    private MemberRepository memberRepository;

    @Autowired
    private MemberDeviceRepository memberDeviceRepository;

    @Autowired
    private UserRepo userRepo;

    @Autowired
    private AuthService authService;

    @Autowired
    private OrderService orderService;

    /**
     * Login and logout events are submitted here and not awaited, so a response can return before
     * its event is saved, and a failure in saving the event does not reach the caller.
     */
    @Autowired
    private ExecutorService threadPoolAsyncTaskExecutor;

    @Autowired
    private MemberEventService memberEventService;

    @Autowired
    private OrderRepo orderRepo;

    @Autowired
    private AuthRepo authRepo;

    @Autowired
    private CourseRepository courseRepository;

    /**
     * Resolves the member by device binding first, then by union id, then by open id, and
     * registers remotely only when all of these find nothing. A member created on this path is
     * given free VIP once, just after registration; members found by a lookup are not.
     */
    @Override
    public ApiResult loginOrRegister(MemberLoginReq memberReq) {
        String deviceCode = memberReq.getDeviceCode();
        long startTime = System.currentTimeMillis();
        log.info("{} enter register time : {}",deviceCode,startTime);
        // Visitor is a nullable Boolean, so only an explicit false is checked. For example,
        // visitor=false with a blank union id returns PARAMETER_ERROR, while visitor=null with the
        // same union id goes on to the device lookup.
        if(Objects.nonNull(memberReq.getVisitor()) && !memberReq.getVisitor() && StringUtils.isBlank(memberReq.getUnionId())){
            return ApiResult.error(ApiCode.PARAMETER_ERROR);
        }
        MemberDevice memberDevice = memberDeviceRepository.findByDeviceCodeAndType(memberReq.getDeviceCode(),memberReq.getDeviceType());
        log.info("{} find device time : {}", deviceCode, System.currentTimeMillis() - startTime);
        Member member;
        if(Objects.isNull(memberDevice)){

            // With no union id the device code is used as the user key, and isExt is false, so the
            // key is not stored as extraOpenId.
            if(StringUtils.isBlank(memberReq.getUnionId())){
                member = userKeyLoginOrRegister(memberReq.getChannel(),memberReq.getDeviceCode(),Boolean.FALSE);
                log.info("{} userKeyLoginOrRegister time : {}", deviceCode, System.currentTimeMillis() - startTime);
            }else {
                member = memberRepository.findByUnionIdOne(memberReq.getUnionId());
                // Falls back to an open id match and writes the request's union id onto that
                // member, so the next login with this union id finds the member by union id
                // directly.
                if (member == null) {
                    member = memberRepository.findByOpenId(memberReq.getOpenId());
                    if(member != null){
                        member.setUnionId(memberReq.getUnionId());
                        memberRepository.update(member);
                    }
                }
            }
        }else {
            member = memberRepository.find(memberDevice.getUid());
            // A device bound to a member without a union id is switched to whichever member owns
            // the request's union id. That lookup may return null, which sends the flow into
            // registration below.
            if(StringUtils.isBlank(member.getUnionId()) && StringUtils.isNotBlank(memberReq.getUnionId())){
                member  = memberRepository.findByUnionIdOne(memberReq.getUnionId());
            }
        }
        log.info("{} find member time : {}", deviceCode, System.currentTimeMillis() - startTime);
        if(Objects.isNull(member)){
            member = loginOrRegisterMember(memberReq);
            log.info("{} loginOrRegisterMember time : {}", deviceCode, System.currentTimeMillis() - startTime);
            // Free VIP depends on registration succeeding. A null member skips it and returns
            // UNKNOWN_ERROR below.
            if(Objects.nonNull(member))
            orderService.giveFreeVip(member.getUid(),"注册送会员",member.getChannel());
        }
        if(Objects.isNull(member)){
            return ApiResult.error(ApiCode.UNKNOWN_ERROR);
        }
        MemberLoginResp memberLoginResp = new MemberLoginResp();
        boolean visitor = Boolean.TRUE;
        // Visitor status comes from the stored member, not the request. Any non-blank extraOpenId,
        // union id or mobile number marks the member as not a visitor.
        if(StringUtils.isNotBlank(member.getExtraOpenId()) || StringUtils.isNotBlank(member.getUnionId()) || StringUtils.isNotBlank(member.getMobileNo())){
            visitor = Boolean.FALSE;
        }
        memberLoginResp.setVisitor(visitor);
        memberLoginResp.setMember(member);
        // Runs before the response is built, so the device code and type point at this member for
        // the next call.
        saveDevice(member.getUid(),memberReq.getDeviceCode(),memberReq.getDeviceType());
        log.info("{} saveDevice time : {}", deviceCode, System.currentTimeMillis() - startTime);
        // The uid is copied into a local so the lambda captures a fixed value for the task that
        // runs later.
        String uid = member.getUid();
        threadPoolAsyncTaskExecutor.execute(() -> memberEventService.saveLoginLog(uid, ActionEnum.LOGIN, memberReq.getChannel(), memberReq.getDeviceType()));
        return ApiResult.ok(memberLoginResp);
    }

    /**
     * 根据手机号查找用户
     *
     * @param mobileNo 手机号
     * @return
     */
    @Override
    public ApiResult findMemberByMobileNo(String mobileNo){
        // A missing member is not turned into an error; ApiResult.ok receives null.
        Member member = memberRepository.findByMobileNo(mobileNo);
        return ApiResult.ok(member);
    }

    /**
     * 根据UID查找用户
     *
     * @param uid 用户ID
     * @return
     */
    @Override
    public ApiResult findByUid(String uid) {
        Member member = memberRepository.find(uid);
        return ApiResult.ok(member);
    }

    /**
     * Mobile number and device code are both required. The response always reports visitor false,
     * because the member is found or created by mobile number.
     */
    @Override
    public ApiResult mobileNoLoginOrRegister(MemberMobileLoginReq memberLoginReq) {
        if(StringUtils.isBlank(memberLoginReq.getMobileNo()) || StringUtils.isBlank(memberLoginReq.getDeviceCode())){
            return ApiResult.error(ApiCode.PARAMETER_ERROR);
        }
        Member member = memberRepository.findByMobileNo(memberLoginReq.getMobileNo());
        if(Objects.isNull(member)){
            member = mobileLoginOrRegister(memberLoginReq.getChannel(),memberLoginReq.getMobileNo());
            if(Objects.isNull(member)){
                return ApiResult.error(ApiCode.UNKNOWN_ERROR);
            }
        }
        saveDevice(member.getUid(),memberLoginReq.getDeviceCode(),memberLoginReq.getDeviceType());
        // The member variable is reassigned above, so it cannot be captured by the lambda; this
        // copy is effectively final.
        Member finalMember = member;
        threadPoolAsyncTaskExecutor.execute(() -> memberEventService.saveLoginLog(finalMember.getUid(), ActionEnum.LOGIN, memberLoginReq.getChannel(), memberLoginReq.getDeviceType()));
        MemberLoginResp memberLoginResp = new MemberLoginResp();
        memberLoginResp.setVisitor(Boolean.FALSE);
        memberLoginResp.setMember(member);
        return ApiResult.ok(memberLoginResp);
    }

    /**
     * Register is tried first. An empty map, such as when the key already exists remotely,
     * triggers a login with the same channel and mobile number, and null is returned only if both
     * are empty. Gender is fixed at 1 and no device or open ids are set.
     */
    private Member mobileLoginOrRegister(String channel, String mobileNo) {
        Map<String, String> userInfo = userRepo.userKeyRegister(channel,mobileNo);
        if (CollectionUtils.isEmpty(userInfo)) {
            userInfo = userRepo.userKeyLogin(channel, mobileNo);
            if (CollectionUtils.isEmpty(userInfo)) {
                return null;
            }
        }
        Member member = new Member();
        member.setUid(userInfo.get("uid"));
        member.setEid(userInfo.get("eid"));
        member.setMobileNo(mobileNo);
        member.setStatus(BaseStatusEnum.NORMAL);
        member.setChannel(channel);
        member.setGender(1);
        member = memberRepository.save(member);
        return member;
    }

    /**
     * Rejects the bind with MOBILE_EXIST if the member already has a mobile number, or if another
     * member already holds this one.
     */
    @Override
    public ApiResult mobileNoBind(String uid, String mobileNo) {
        if(StringUtils.isBlank(uid) || StringUtils.isBlank(mobileNo)){
            return ApiResult.error(ApiCode.PARAMETER_ERROR);
        }
        Member member = memberRepository.find(uid);
        if(Objects.isNull(member)){
            return ApiResult.error(ApiCode.NO_UID);
        }
        if(StringUtils.isNotBlank(member.getMobileNo())){
            return ApiResult.error(ApiCode.MOBILE_EXIST);
        }
        Member mobileMember = memberRepository.findByMobileNo(mobileNo);
        if(Objects.nonNull(mobileMember)){
            return ApiResult.error(ApiCode.MOBILE_EXIST);
        }
        member.setMobileNo(mobileNo);
        // The local record is updated before the remote bindMobile call. The remote call's return
        // value is not checked, so the local change stays even if that call fails.
        member = memberRepository.update(member);

        userRepo.bindMobile(member.getChannel(),member.getOpenId(),member.getUnionId(),mobileNo);
        return ApiResult.ok(member);
    }

    /**
     * Removes only the binding that matches both device code and uid, then logs LOG_OUT with null
     * channel and device type.
     */
    @Override
    public ApiResult logOut(String deviceCode, String uid) {
        memberDeviceRepository.deleteByDeviceCodeAndUid(deviceCode,uid);
        threadPoolAsyncTaskExecutor.execute(() -> memberEventService.saveLoginLog(uid, ActionEnum.LOG_OUT, null, null));
        return ApiResult.ok();
    }

    /**
     * After confirming the member exists, it queries authorization for the fixed member product id
     * with "0" as the third argument. The result, possibly null, is logged as JSON and returned
     * inside ok.
     */
    @Override
    public ApiResult auth(String uid, String courseId) {
        Member member = memberRepository.find(uid);
        if(Objects.isNull(member)){
            return ApiResult.error(ApiCode.NOT_RESOURSE);
        }
        AuthVO authVO = null;
        authVO = authService.getAuth(uid, BaseConstant.KLXT_MEMBER_ORDER_PRODUCT_ID,"0");
        log.info("auth info uid :{} , : {}",uid,JSONObject.toJSONString(authVO));
        return ApiResult.ok(authVO);
    }

    /**
     * With an extraOpenId, the member is looked up by it and registered with isExt true when
     * absent. Free VIP is given unless the channel equals KLXT_TJ_UNICOM_CHANNEL_CODE. Without
     * one, the device code is the user key and goes straight to userKeyLoginOrRegister, with no
     * local lookup first.
     */
    @Override
    public ApiResult partnerLogin(MemberLoginReq loginReq) {
        Member member;
        if (StringUtils.isNotBlank(loginReq.getExtraOpenId())) {
            member = memberRepository.findByExtraOpenId(loginReq.getExtraOpenId());
            if (Objects.isNull(member)) {
                member = userKeyLoginOrRegister(loginReq.getChannel(),loginReq.getExtraOpenId(),Boolean.TRUE);
                if(Objects.nonNull(member) && !BaseConstant.KLXT_TJ_UNICOM_CHANNEL_CODE.equals(loginReq.getChannel()))
                orderService.giveFreeVip(member.getUid(),"注册送会员",loginReq.getChannel());
            }
        } else {
            member = userKeyLoginOrRegister(loginReq.getChannel(),loginReq.getDeviceCode(),Boolean.FALSE);
        }
        if(Objects.isNull(member)){
            return ApiResult.error(ApiCode.UNKNOWN_ERROR);
        }
        MemberLoginResp memberLoginResp = new MemberLoginResp();
        boolean visitor = Boolean.TRUE;
        // Unlike loginOrRegister, a mobile number alone does not clear the visitor flag here; only
        // extraOpenId or union id does.
        if(StringUtils.isNotBlank(member.getExtraOpenId()) || StringUtils.isNotBlank(member.getUnionId())){
            visitor = Boolean.FALSE;
        }
        memberLoginResp.setVisitor(visitor);
        memberLoginResp.setMember(member);
        saveDevice(member.getUid(),loginReq.getDeviceCode(),loginReq.getDeviceType());
        String uid = member.getUid();
        threadPoolAsyncTaskExecutor.execute(() -> memberEventService.saveLoginLog(uid, ActionEnum.LOGIN, loginReq.getChannel(), loginReq.getDeviceType()));
        return ApiResult.ok(memberLoginResp);
    }

    /**
     * Uses the same register-then-login fallback as the other helpers, keyed on channel, open id
     * and union id. The mobile number comes from the remote map's "mobile" key, while avatar,
     * nickname, gender and ids come from the request.
     */
    private Member loginOrRegisterMember(MemberLoginReq memberReq) {
        Map<String, String> userInfo = userRepo.wxRegister(memberReq.getChannel(), memberReq.getOpenId(),memberReq.getUnionId());
        if (CollectionUtils.isEmpty(userInfo)) {
            userInfo = userRepo.wxLogin(memberReq.getChannel(), memberReq.getOpenId(),memberReq.getUnionId());
            if (CollectionUtils.isEmpty(userInfo)) {
                return null;
            }
        }
        Member member = new Member();
        member.setUid(userInfo.get("uid"));
        member.setEid(userInfo.get("eid"));
        member.setMobileNo(userInfo.get("mobile"));
        member.setAvatar(memberReq.getAvatar());
        member.setNickName(memberReq.getNickName());
        member.setOpenId(memberReq.getOpenId());
        member.setUnionId(memberReq.getUnionId());
        member.setChannel(memberReq.getChannel());
        member.setStatus(BaseStatusEnum.NORMAL);
        member.setGender(memberReq.getGender());
        member = memberRepository.save(member);
        return member;
    }

    /**
     * The user key is a device code or an extra open id. Only when isExt is true is it stored on
     * the member as extraOpenId, which partnerLogin later looks up by.
     */
    private Member userKeyLoginOrRegister(String channel, String userKey,boolean isExt) {
        Map<String, String> userInfo = userRepo.userKeyRegister(channel, userKey);
        if (CollectionUtils.isEmpty(userInfo)) {
            userInfo = userRepo.userKeyLogin(channel, userKey);
            if (CollectionUtils.isEmpty(userInfo)) {
                return null;
            }
        }
        Member member = new Member();
        member.setUid(userInfo.get("uid"));
        member.setEid(userInfo.get("eid"));
        member.setStatus(BaseStatusEnum.NORMAL);
        member.setChannel(channel);
        member.setGender(1);
        if(isExt)
        member.setExtraOpenId(userKey);
        member = memberRepository.save(member);
        return member;
    }

    /**
     * Leaves one record for this device code and type, pointing at uid, and does nothing for a
     * blank device code. For example, device D is bound to member A, and member B, who already has
     * device E of the same type, logs in on D. Record (D,A) is deleted, (E,B) is deleted because
     * its id differs, and (D,B) is written. If D had no record, B's record for E is kept, because
     * the second delete requires a record for D.
     */
    public void saveDevice(String uid, String deviceCode, DeviceTypeEnum deviceType){
        if(StringUtils.isNotBlank(deviceCode)) {
            long startTime = System.currentTimeMillis();
            log.info("save device {} , enter time : {}", deviceCode, startTime);
            MemberDevice dbUserDevice = memberDeviceRepository.findByDeviceCodeAndType(deviceCode, deviceType);
            log.info("save device {} , find device time : {}", deviceCode, System.currentTimeMillis() - startTime);
            if (Objects.nonNull(dbUserDevice)) {
                // The record for this device code and type is removed before the uid lookup below,
                // so that lookup cannot return the record that was just deleted.
                memberDeviceRepository.deleteById(dbUserDevice.getId());
            }
            log.info("save device {} , delete device time : {}", deviceCode, System.currentTimeMillis() - startTime);
            MemberDevice memberDevice = memberDeviceRepository.findByUidAndType(uid, deviceType);
            log.info("save device {} , find user device time : {}", deviceCode, System.currentTimeMillis() - startTime);
            if(Objects.nonNull(memberDevice) && Objects.nonNull(dbUserDevice) && !Objects.equals(dbUserDevice.getId(),memberDevice.getId())){
                memberDeviceRepository.delete(memberDevice);
            }
            log.info("save device {} , delete user device time : {}", deviceCode, System.currentTimeMillis() - startTime);
            MemberDevice userDevice = new MemberDevice();
            userDevice.setDeviceCode(deviceCode);
            userDevice.setUid(uid);
            userDevice.setType(deviceType);
            // Writes a fresh MemberDevice with no id through update rather than save.
            memberDeviceRepository.update(userDevice);
            log.info("save device {} , update device time : {}", deviceCode, System.currentTimeMillis() - startTime);
        }
    }

    /**
     * The count runs first, and a zero count returns an empty page without querying rows. OnePage
     * derives the start offset from pageNum and pageSize. A non-zero count with an empty row list
     * gives NOT_FOUND rather than an empty page.
     */
    @Override
    public ApiResult<OnePage<Member>> getMemberList(Member member, Integer pageNum, Integer pageSize) {
        Long count = memberRepository.count(member);
        OnePage onePage = new OnePage(count, pageNum, pageSize);
        if (count == 0) {
            return ApiResult.ok(onePage);
        }

        List<Member> memberList = memberRepository.find(member, onePage.getStart(), onePage.getPageSize());
        if (memberList == null || memberList.size() == 0) {
            return ApiResult.error(ApiCode.NOT_FOUND);
        }

        onePage.setList(memberList);
        return ApiResult.ok(onePage);
    }

    @Override
    public ApiResult getMemberOrder(String uid, String productName, ProductVersionEnum productVersion) {
        if(StringUtils.isBlank(uid) || Objects.isNull(productVersion)){
            return ApiResult.error(ApiCode.PARAMETER_ERROR);
        }
        // Reads a single page of at most 2000 orders for the version's name. Orders beyond that
        // page are not fetched.
        List<HashMap<String, String>> orderList = orderRepo.getUserOrderPage(uid, productVersion.getName(),1, 2000);
        List<MemberOrderVO> list = new ArrayList<>();
        //根据productName过滤
        orderList.stream().forEach((obj)->{
            String title = obj.get("title");
            boolean flag = false;
            if(!StringUtils.isBlank(title)){
                flag = title.contains(productName);
            }
            if(flag){
                MemberOrderVO memberOrder = new MemberOrderVO();
                memberOrder.setUid(obj.get("uid"));
                memberOrder.setProductName(obj.get("title"));
                // String.valueOf turns a missing key into the text "null" rather than a null
                // field.
                memberOrder.setAddDays(String.valueOf(obj.get("addDays")));
                memberOrder.setVersion(obj.get("appVer"));
                memberOrder.setPrice(String.valueOf(obj.get("price")));
                memberOrder.setCreateTime(String.valueOf(obj.get("createTime")));
                memberOrder.setUpdateTime(String.valueOf(obj.get("updateTime")));
                // Status text maps "0" to UNPAID, "1" to CANCEL and "2" to PAID. Any other value,
                // including "null" for a missing key, leaves orderStatus unset.
                String status = String.valueOf(obj.get("status"));
                if("0".equals(status)){
                    memberOrder.setOrderStatus(OrderStatusEnum.UNPAID);
                }else if("1".equals(status)){
                    memberOrder.setOrderStatus(OrderStatusEnum.CANCEL);
                }else if("2".equals(status)){
                    memberOrder.setOrderStatus(OrderStatusEnum.PAID);
                }
                list.add(memberOrder);
            }
        });
      return ApiResult.ok(list);
    }

    @Override
    public ApiResult getMemberAuth(String uid, String productName) {
        if(StringUtils.isBlank(uid)){
            return ApiResult.error(ApiCode.PARAMETER_ERROR);
        }
        Map map = new HashMap<String,String>();
        map.put("uid", uid);
        map.put("bizCode", BaseConstant.BIZ_CODE);
        map.put("type", "0");
        map.put("pid", "");
        ApiResult apiResult = authRepo.findIaasAuth(map);
        List<MemberAuthVO> authList = new ArrayList<>();
        if(apiResult.getSuccess()){
            // The data is cast without a check to a list of string maps. An element of another
            // type would fail when its values are read.
            List<Map<String,String>> resultDataList = (List<Map<String,String>>) apiResult.getData();
            if(resultDataList != null && resultDataList.size() >0){
                for(Map<String,String> obj:resultDataList){
                    String title = obj.get("title");
                    boolean flag = false;
                    if(!StringUtils.isBlank(title)){
                        flag = title.contains(productName);
                    }
                    if(flag){
                        MemberAuthVO memberAuthVO = new MemberAuthVO();
                        memberAuthVO.setUid(obj.get("uid"));
                        memberAuthVO.setProductName(obj.get("title"));
                        memberAuthVO.setStartTime(String.valueOf(obj.get("startTime")));
                        memberAuthVO.setEndTime(String.valueOf(obj.get("endTime")));
                        memberAuthVO.setCreateTime(String.valueOf(obj.get("createTime")));
                        memberAuthVO.setUpdateTime(String.valueOf(obj.get("updateTime")));
                        authList.add(memberAuthVO);
                    }
                }
            }
        }
        return ApiResult.ok(authList);
    }

    @Override
    public ApiResult insertMemberAuth(MemberAuthReq memberAuthReq) {
        if(Objects.isNull(memberAuthReq) || StringUtils.isBlank(memberAuthReq.getUid()) ||
                StringUtils.isBlank(memberAuthReq.getTitle()) ||
                StringUtils.isBlank(memberAuthReq.getAddDays())){
            return ApiResult.error(ApiCode.PARAMETER_ERROR);

        }
        Map<String,String> map = new HashMap<>();
        map.put("uid", memberAuthReq.getUid());
        map.put("title", memberAuthReq.getTitle());
        map.put("addDays", memberAuthReq.getAddDays());
        map.put("bizCode", BaseConstant.BIZ_CODE);
        map.put("pid", BaseConstant.KLXT_MEMBER_ORDER_PRODUCT_ID);
        map.put("type", "0");
        int result = authRepo.updateIaasAuth(map);
        return ApiResult.ok(result);
    }

    @Override
    public ApiResult mobileRegister(String mobileNo) {
        Member dbMember = memberRepository.findByMobileNo(mobileNo);
        if(Objects.nonNull(dbMember)){
            return ApiResult.ok(dbMember);
        }
        ApiResult apiResult = userRepo.registerByMobile(mobileNo,"1141");
        // The data is read before success is checked. A failure with any code other than the
        // mobile-exists code keeps this data, and an empty or null map then ends in SERVER_ERROR.
        Map<String, String> userInfo = (Map<String, String>) apiResult.getData();
        // 430: already registered, fall back to login
        if(!apiResult.getSuccess() && Objects.equals(apiResult.getCode(), ApiCode._C_MOBILE_EXIST)){
            ApiResult loginResult = userRepo.loginByMobile(mobileNo);
            // A failed login result is returned to the caller unchanged, keeping its own code.
            if(!loginResult.getSuccess()){
                return loginResult;
            }
            userInfo = (Map<String, String>) loginResult.getData();
        }
        if (CollectionUtils.isEmpty(userInfo)) {
            return ApiResult.error(ApiCode.SERVER_ERROR);
        }
        dbMember = new Member();
        dbMember.setUid(userInfo.get("uid"));
        dbMember.setEid(userInfo.get("eid"));
        dbMember.setChannel("1141");
        dbMember.setMobileNo(mobileNo);
        dbMember.setStatus(BaseStatusEnum.NORMAL);
        dbMember.setGender(1);
        dbMember = memberRepository.save(dbMember);
        // A null result from save is reported as OPERATION_FAIL, not as a null member.
        if(Objects.isNull(dbMember)){
            return ApiResult.error(ApiCode.OPERATION_FAIL);
        }
        return ApiResult.ok(dbMember);
    }

    @Override
    public ApiResult updateMember(Member member) {
        // The result is whatever the repository's update returns; no fields are checked
        // beforehand.
        member = memberRepository.update(member);
        return ApiResult.ok(member);
    }

    @Override
    public ApiResult info(String uid) {
        Member member = memberRepository.find(uid);
        return ApiResult.ok(member);
    }

    @Override
    public ApiResult info(MemberLoginReq memberReq) {
        String deviceCode = memberReq.getDeviceCode();
        long startTime = System.currentTimeMillis();
        log.info("{} enter login time : {}",deviceCode,startTime);
        if(Objects.nonNull(memberReq.getVisitor()) && !memberReq.getVisitor() && StringUtils.isBlank(memberReq.getOpenId())){
            return ApiResult.error(ApiCode.PARAMETER_ERROR);
        }
        Member member = null;
        MemberDevice memberDevice = memberDeviceRepository.findByDeviceCodeAndType(memberReq.getDeviceCode(),memberReq.getDeviceType());
        log.info("{} find device time : {}", deviceCode, System.currentTimeMillis() - startTime);
        if(Objects.isNull(memberDevice)){
            // With no device binding, the member is found only by open id. A blank open id leaves
            // the member null.
            if(StringUtils.isNotBlank(memberReq.getOpenId())){
                member = memberRepository.findByOpenId(memberReq.getOpenId());
            }
        }else {
            member = memberRepository.find(memberDevice.getUid());
            // A bound member without an open id is swapped for the member holding the request's
            // open id, which may be null.
            if(StringUtils.isBlank(member.getOpenId()) && StringUtils.isNotBlank(memberReq.getOpenId())){
                member  = memberRepository.findByOpenId(memberReq.getOpenId());
            }
        }
        log.info("{} find member time : {}", deviceCode, System.currentTimeMillis() - startTime);
        MemberLoginResp memberLoginResp = new MemberLoginResp();
        boolean visitor = Boolean.TRUE;
        // With no member found, the response holds a null member and visitor true, and no device
        // binding or login event is written.
        if(Objects.nonNull(member)){
            if(StringUtils.isNotBlank(member.getExtraOpenId()) || StringUtils.isNotBlank(member.getOpenId()) || StringUtils.isNotBlank(member.getMobileNo())){
                visitor = Boolean.FALSE;
            }
            saveDevice(member.getUid(),memberReq.getDeviceCode(),memberReq.getDeviceType());
            String uid = member.getUid();
            threadPoolAsyncTaskExecutor.execute(() -> memberEventService.saveLoginLog(uid, ActionEnum.LOGIN, memberReq.getChannel(), memberReq.getDeviceType()));
        }
        memberLoginResp.setVisitor(visitor);
        memberLoginResp.setMember(member);
        // This elapsed time is logged even when no member was found and saveDevice never ran.
        log.info("{} saveDevice time : {}", deviceCode, System.currentTimeMillis() - startTime);
        return ApiResult.ok(memberLoginResp);

    }
}
