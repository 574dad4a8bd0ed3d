/*
 * Exercises MemberService against the running application. It covers login by device, by union id,
 * by mobile number and by partner id, and checks who owns a device. It also covers profile
 * updates, mobile binding, logout, paged member lists, and authorizations and orders. Members are
 * made through the base class's login helpers with fresh device codes and numbers. The tests then
 * check result codes, rows in member_device and member_event, and VIP status through vip. Events
 * are written in the background, so member_event counts go through await before they are asserted.
 */
package cn.gallatec.ott;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.gallatec.ott.entity.Member;
import cn.gallatec.ott.enums.DeviceTypeEnum;
import cn.gallatec.ott.enums.OrderStatusEnum;
import cn.gallatec.ott.enums.ProductVersionEnum;
import cn.gallatec.ott.page.OnePage;
import cn.gallatec.ott.repository.MemberDeviceRepository;
import cn.gallatec.ott.repository.MemberRepository;
import cn.gallatec.ott.util.BaseConstant;
import cn.gallatec.ott.vo.MemberAuthReq;
import cn.gallatec.ott.vo.MemberLoginReq;
import cn.gallatec.ott.vo.MemberLoginResp;
import cn.gallatec.ott.vo.MemberMobileLoginReq;
import cn.gallatec.ott.vo.order.MemberAuthVO;
import cn.gallatec.ott.vo.order.MemberOrderVO;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class MemberTest extends IntegrationTest {

    @Autowired
    private MemberRepository memberRepository;

    @Autowired
    private MemberDeviceRepository memberDeviceRepository;

    /**
     * Counts member_event rows for one uid and one action, such as "login" or "log_out".
     */
    private int events(String uid, String action) {
        return count("select count(*) from member_event where uid = ? and action = ?", uid, action);
    }

    /**
     * This helper and partnerLogin return only the data. Unlike login, they do not check the
     * result code.
     */
    private MemberLoginResp mobileLogin(MemberMobileLoginReq req) {
        return (MemberLoginResp) memberService.mobileNoLoginOrRegister(req).getData();
    }

    private MemberLoginResp partnerLogin(MemberLoginReq req) {
        return (MemberLoginResp) memberService.partnerLogin(req).getData();
    }

    @Test
    void loginOrRegisterByDeviceAndByWeChat() throws InterruptedException {
        String device = unique("dev");
        // A bare device login makes a visitor. It binds the device to the new uid under type TV.
        MemberLoginResp visitor = login(loginReq("1141", device));
        assertTrue(visitor.getVisitor());
        String uid = visitor.getMember().getUid();
        assertEquals(uid, memberDeviceRepository.findByDeviceCodeAndType(device, DeviceTypeEnum.TV).getUid());
        // A second login from the same device gives back the same uid. That is why two login
        // events are expected.
        assertEquals(uid, login(loginReq("1141", device)).getMember().getUid());
        await(() -> events(uid, "login") == 2);
        assertEquals(2, events(uid, "login"));

        // Setting visitor to false and supplying a union id registers a non-visitor member. The
        // assertion below expects that member to be VIP at once.
        MemberLoginReq wx = loginReq("1141", unique("dev"));
        wx.setVisitor(false);
        wx.setUnionId(unique("union"));
        wx.setOpenId(unique("open"));
        wx.setNickName("nick");
        MemberLoginResp member = login(wx);
        assertFalse(member.getVisitor());
        assertEquals(wx.getUnionId(), member.getMember().getUnionId());
        assertTrue(vip(member.getMember().getUid()));

        // Two more devices with the same union id still reach the same member.
        for (int tv = 2; tv <= 3; tv++) {
            wx.setDeviceCode(unique("dev"));
            assertEquals(member.getMember().getUid(), login(wx).getMember().getUid());
        }

        // A non-visitor login without a union id is rejected with 400.
        wx.setUnionId(null);
        assertEquals(400, memberService.loginOrRegister(wx).getCode());
    }

    @Test
    void oneMemberADeviceAndTypeWhenADeviceChangesHands() {
        String device = unique("dev");
        String first = login(loginReq("1141", device)).getMember().getUid();
        MemberMobileLoginReq req = new MemberMobileLoginReq();
        req.setMobileNo(mobile());
        req.setDeviceCode(unique("dev"));
        req.setDeviceType(DeviceTypeEnum.TV);
        req.setChannel("1141");
        String otherDevice = req.getDeviceCode();
        // The first login of this number binds otherDevice to the mobile member.
        memberService.mobileNoLoginOrRegister(req);
        req.setDeviceCode(device);
        // The same number now logs in from the visitor's device. The device row is expected to
        // move to the mobile member, and the visitor is left with no TV device. Exactly one row
        // remains for the device, and the mobile member's earlier row is gone, so a member keeps
        // one device per type.
        String second = mobileLogin(req).getMember().getUid();

        assertEquals(second, memberDeviceRepository.findByDeviceCodeAndType(device, DeviceTypeEnum.TV).getUid());
        assertNull(memberDeviceRepository.findByUidAndType(first, DeviceTypeEnum.TV));
        assertEquals(1, count("select count(*) from member_device where device_code = ?", device));
        assertEquals(0, count("select count(*) from member_device where device_code = ?", otherDevice));
    }

    @Test
    void mobileLoginAndRegisterFallBackToLoginWhenTheNumberIsTaken() {
        MemberMobileLoginReq req = new MemberMobileLoginReq();
        req.setMobileNo(mobile());
        req.setDeviceCode(unique("dev"));
        req.setChannel("1141");
        // The first mobile login registers a non-visitor carrying the number. The second login
        // returns the same uid.
        MemberLoginResp resp = mobileLogin(req);
        assertFalse(resp.getVisitor());
        assertEquals(req.getMobileNo(), resp.getMember().getMobileNo());
        assertEquals(resp.getMember().getUid(), mobileLogin(req).getMember().getUid());
        // An empty request gives 400.
        assertEquals(400, memberService.mobileNoLoginOrRegister(new MemberMobileLoginReq()).getCode());

        String mobileNo = mobile();
        Member registered = (Member) memberService.mobileRegister(mobileNo).getData();
        assertEquals(mobileNo, registered.getMobileNo());
        // Only the member row is deleted. Registering the same number again is expected to give
        // back the old uid.
        memberRepository.deleteById(registered.getUid());
        Member again = (Member) memberService.mobileRegister(mobileNo).getData();
        assertEquals(registered.getUid(), again.getUid());
    }

    @Test
    void partnerLoginByExtraOpenIdOrDevice() {
        // Partner login with an extra open id registers a non-visitor VIP member. The next call
        // finds that same member again.
        MemberLoginReq req = loginReq("1141", unique("dev"));
        req.setExtraOpenId(unique("partner"));
        MemberLoginResp resp = partnerLogin(req);
        assertFalse(resp.getVisitor());
        assertEquals(req.getExtraOpenId(), resp.getMember().getExtraOpenId());
        assertTrue(vip(resp.getMember().getUid()));
        assertEquals(resp.getMember().getUid(), partnerLogin(req).getMember().getUid());

        // The same kind of login under KLXT_TJ_UNICOM_CHANNEL_CODE does not make the member VIP.
        MemberLoginReq unicom = loginReq(BaseConstant.KLXT_TJ_UNICOM_CHANNEL_CODE, unique("dev"));
        unicom.setExtraOpenId(unique("partner"));
        assertFalse(vip(partnerLogin(unicom).getMember().getUid()));

        // Without an extra open id, partner login yields a visitor.
        assertTrue(partnerLogin(loginReq("1141", unique("dev"))).getVisitor());
    }

    @Test
    void findInfoAndUpdateMember() {
        String device = unique("dev");
        Member member = login(loginReq("1141", device)).getMember();
        String mobileNo = mobile();
        Member change = new Member();
        change.setUid(member.getUid());
        change.setNickName("renamed");
        change.setMobileNo(mobileNo);
        // The change carries only uid, nick name and mobile. The stored eid is expected to stay as
        // it was.
        memberService.updateMember(change);

        Member stored = (Member) memberService.findByUid(member.getUid()).getData();
        assertEquals("renamed", stored.getNickName());
        assertEquals(member.getEid(), stored.getEid());
        assertEquals(member.getUid(), ((Member) memberService.findMemberByMobileNo(mobileNo).getData()).getUid());
        assertEquals(member.getUid(), ((Member) memberService.info(member.getUid()).getData()).getUid());
        change.setUid("no-such-uid");
        // An unknown uid gives null data rather than an error code.
        assertNull(memberService.updateMember(change).getData());

        // info with a login request looks the member up by device. A known device returns its
        // member as a non-visitor. An unknown device returns no member, with visitor set to true.
        MemberLoginResp info = (MemberLoginResp) memberService.info(loginReq("1141", device)).getData();
        assertEquals(member.getUid(), info.getMember().getUid());
        assertFalse(info.getVisitor());
        MemberLoginResp unknown = (MemberLoginResp) memberService.info(loginReq("1141", unique("dev"))).getData();
        assertNull(unknown.getMember());
        assertTrue(unknown.getVisitor());
    }

    @Test
    void mobileNoBindRules() {
        // Binding for an unknown uid gives 506. Below, 430 is expected both when a member who
        // already has a number binds another and when a number held by another member is bound.
        assertEquals(506, memberService.mobileNoBind("no-such-uid", mobile()).getCode());
        String device = unique("dev");
        Member member = login(loginReq("1141", device)).getMember();
        Member other = login(loginReq("1141", unique("dev"))).getMember();
        String mobileNo = mobile();

        Member bound = (Member) memberService.mobileNoBind(member.getUid(), mobileNo).getData();
        assertEquals(mobileNo, bound.getMobileNo());
        assertEquals(mobileNo, memberRepository.find(member.getUid()).getMobileNo());
        assertEquals(430, memberService.mobileNoBind(member.getUid(), mobile()).getCode());
        assertEquals(430, memberService.mobileNoBind(other.getUid(), mobileNo).getCode());
        // After the number is bound and the device logged out, a new login from the same device is
        // expected to be a non-visitor.
        memberService.logOut(device, member.getUid());
        assertFalse(login(loginReq("1141", device)).getVisitor());
    }

    @Test
    void logOutRemovesTheDevice() throws InterruptedException {
        String device = unique("dev");
        String uid = login(loginReq("1141", device)).getMember().getUid();
        // Logout removes the member_device row. One log_out event follows in the background.
        assertEquals(200, memberService.logOut(device, uid).getCode());
        assertNull(memberDeviceRepository.findByDeviceCodeAndType(device, DeviceTypeEnum.TV));
        await(() -> events(uid, "log_out") == 1);
        assertEquals(1, events(uid, "log_out"));
    }

    @Test
    void memberListPagesByExample() {
        // A fresh channel code keeps other tests' members out of the count. Two members match, and
        // page 1 with size 1 returns one of them with a total of 2.
        String channel = unique("ch");
        login(loginReq(channel, unique("dev")));
        login(loginReq(channel, unique("dev")));
        Member example = new Member();
        example.setChannel(channel);
        OnePage<Member> page = (OnePage<Member>) memberService.getMemberList(example, 1, 1).getData();
        assertEquals(2, page.getTotal());
        assertEquals(1, page.getList().size());
        assertEquals(channel, page.getList().get(0).getChannel());
    }

    @Test
    void authorizationsAndOrdersAtIaas() {
        // auth for an unknown uid gives 300. A fresh device member starts without VIP.
        assertEquals(300, memberService.auth("no-such-uid", null).getCode());
        Member member = login(loginReq("1141", unique("dev"))).getMember();
        assertFalse(vip(member.getUid()));

        MemberAuthReq req = new MemberAuthReq();
        req.setUid(member.getUid());
        req.setTitle("VIP gift");
        // Grants 30 days and expects data 1. The member then counts as VIP, and a search with
        // "gift" finds exactly this authorization, with an end time set.
        req.setAddDays("30");
        assertEquals(1, memberService.insertMemberAuth(req).getData());
        assertTrue(vip(member.getUid()));
        List<MemberAuthVO> auths = (List<MemberAuthVO>) memberService.getMemberAuth(member.getUid(), "gift").getData();
        assertEquals(1, auths.size());
        assertNotNull(auths.get(0).getEndTime());
        // An empty day count is rejected with 400.
        req.setAddDays("");
        assertEquals(400, memberService.insertMemberAuth(req).getCode());

        // A union-id login registers a member with one PAID OTT order at iaas, found by the text
        // filter used below. The same query without a product version gives 400.
        MemberLoginReq wx = loginReq("1141", unique("dev"));
        wx.setUnionId(unique("union"));
        wx.setOpenId(unique("open"));
        String uid = login(wx).getMember().getUid();
        List<MemberOrderVO> orders = (List<MemberOrderVO>) memberService.getMemberOrder(uid, "注册", ProductVersionEnum.OTT).getData();
        assertEquals(1, orders.size());
        assertEquals(OrderStatusEnum.PAID, orders.get(0).getOrderStatus());
        assertEquals(400, memberService.getMemberOrder(uid, "注册", null).getCode());
    }
}
