/*
 * Exercises TopicService: topic pages and their videos, playing free and paid videos, topic
 * administration, and import from a spreadsheet. Topics and videos are saved through the service
 * and read back through getTopic, getVideo, the admin queries and the repositories. Page views and
 * plays write member_event rows in the background, so those counts go through await. The play_log
 * and member_history rows are checked straight after the call.
 */
package cn.gallatec.ott;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.gallatec.ott.entity.Topic;
import cn.gallatec.ott.entity.TopicRelation;
import cn.gallatec.ott.enums.BaseStatusEnum;
import cn.gallatec.ott.enums.DeviceTypeEnum;
import cn.gallatec.ott.enums.FreeEnum;
import cn.gallatec.ott.enums.ModuleTypeEnum;
import cn.gallatec.ott.page.OnePage;
import cn.gallatec.ott.repository.TopicRelationRepository;
import cn.gallatec.ott.repository.TopicRepository;
import cn.gallatec.ott.service.TopicService;
import cn.gallatec.ott.util.EncryptUtils;
import cn.gallatec.ott.vo.MemberAuthReq;
import cn.gallatec.ott.vo.TopicPageVO;
import cn.gallatec.ott.vo.VoideUrlVO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class TopicTest extends IntegrationTest {

    @Autowired
    private TopicService topicService;

    @Autowired
    private TopicRepository topicRepository;

    @Autowired
    private TopicRelationRepository topicRelationRepository;

    /**
     * Saves a NORMAL topic with a unique code and the icon icon.jpg, and returns the topic the
     * service gives back.
     */
    private Topic topic(String title) {
        Topic topic = new Topic();
        topic.setCode(unique("t"));
        topic.setTitle(title);
        topic.setIcon("icon.jpg");
        topic.setStatus(BaseStatusEnum.NORMAL);
        return (Topic) topicService.saveTopic(topic).getData();
    }

    /**
     * Saves a video with target type 0 under the topic. Its name is "video " plus its sort number,
     * which the history check later reads as "video 1".
     */
    private TopicRelation video(Long topicId, String content, FreeEnum free, BaseStatusEnum status, int sort) {
        TopicRelation video = new TopicRelation();
        video.setTopicId(topicId);
        video.setTargetName("video " + sort);
        video.setTargetContent(content);
        video.setTargetType(0);
        video.setFree(free);
        video.setStatus(status);
        video.setSort(sort);
        return (TopicRelation) topicService.saveTopicRelation(video).getData();
    }

    private VoideUrlVO play(String uid, String channel, Long id) {
        return (VoideUrlVO) topicService.getVideo(uid, DeviceTypeEnum.TV, channel, id).getData();
    }

    @Test
    void topicPageShowsItsNormalVideosInOrder() throws InterruptedException {
        Topic topic = topic("page");
        // Videos are saved out of order, with an ABNORMAL third at sort 0. The page must order
        // them by sort and leave the ABNORMAL one out.
        TopicRelation second = video(topic.getId(), "http://v/2", FreeEnum.FREE, BaseStatusEnum.NORMAL, 2);
        TopicRelation first = video(topic.getId(), "http://v/1", FreeEnum.FREE, BaseStatusEnum.NORMAL, 1);
        video(topic.getId(), "http://v/3", FreeEnum.FREE, BaseStatusEnum.ABNORMAL, 0);
        // Switching the second video to target type 1 is expected to make the page return no
        // content for it. The type 0 video keeps its URL.
        second.setTargetType(1);
        topicService.updateTopicRelation(second);
        String uid = uid();

        TopicPageVO page = (TopicPageVO) topicService.getTopic(uid, DeviceTypeEnum.TV, "1141", topic.getId()).getData();
        assertEquals(ModuleTypeEnum.TOPIC, page.getModuleType());
        assertEquals(Arrays.asList(first.getId(), second.getId()), page.getTopicRelations().stream().map(TopicRelation::getId).collect(Collectors.toList()));
        assertEquals("http://v/1", page.getTopicRelations().get(0).getTargetContent());
        assertNull(page.getTopicRelations().get(1).getTargetContent());
        // Exactly one topic event is expected for this uid, with the topic id as text in
        // target_id.
        await(() -> count("select count(*) from member_event where uid = ? and action = 'topic'", uid) == 1);
        assertEquals(1, count("select count(*) from member_event where uid = ? and action = 'topic' and target_id = ?", uid, topic.getId() + ""));

        // An empty uid gives 506, a null topic id 400, and an unknown topic id 300.
        assertEquals(506, topicService.getTopic("", DeviceTypeEnum.TV, "1141", topic.getId()).getCode());
        assertEquals(400, topicService.getTopic(uid, DeviceTypeEnum.TV, "1141", null).getCode());
        assertEquals(300, topicService.getTopic(uid, DeviceTypeEnum.TV, "1141", -1L).getCode());
    }

    @Test
    void freeVideoPlaysAndIsRecorded() throws InterruptedException {
        Topic topic = topic("free");
        TopicRelation video = video(topic.getId(), "http://v/free", FreeEnum.FREE, BaseStatusEnum.NORMAL, 1);
        String uid = uid();

        VoideUrlVO vo = play(uid, "1141", video.getId());
        // A free video returns its content encrypted by EncryptUtils.aesEncrypt, with need-pay
        // "0". The play is logged once and one video event follows. member_history records the
        // topic id as course_id, with the video's name as title.
        assertEquals(EncryptUtils.aesEncrypt("http://v/free"), vo.getUrl());
        assertEquals("0", vo.getVideoneedpost());
        assertEquals(1, count("select count(*) from play_log where uid = ? and video_id = ?", uid, video.getId()));
        await(() -> count("select count(*) from member_event where uid = ? and action = 'video'", uid) == 1);
        assertEquals(1, count("select count(*) from member_event where uid = ? and action = 'video' and target_id = ?", uid, video.getId() + ""));
        assertEquals(1, count("select count(*) from member_history where uid = ? and course_id = ? and title = 'video 1'", uid, topic.getId()));

        // A free video with empty content still reports need-pay "1".
        TopicRelation blank = video(topic.getId(), "", FreeEnum.FREE, BaseStatusEnum.NORMAL, 2);
        assertEquals("1", play(uid, "1141", blank.getId()).getVideoneedpost());
        assertEquals(300, topicService.getVideo(uid, DeviceTypeEnum.TV, "1141", -1L).getCode());
    }

    @Test
    void unfreeVideoAsksToPayUntilTheMemberIsVip() {
        Topic topic = topic("paid");
        TopicRelation video = video(topic.getId(), "http://v/paid", FreeEnum.UNFREE, BaseStatusEnum.NORMAL, 1);
        String uid = uid();

        // For a member without VIP on channel 1141, an unfree video asks for payment and hides the
        // URL. On channel 1162 the same member is not asked to pay.
        VoideUrlVO vo = play(uid, "1141", video.getId());
        assertEquals("1", vo.getVideoneedpost());
        assertNull(vo.getUrl());
        assertEquals("0", play(uid, "1162", video.getId()).getVideoneedpost());

        // Granting 30 days through insertMemberAuth unlocks the encrypted URL on channel 1141.
        MemberAuthReq auth = new MemberAuthReq();
        auth.setUid(uid);
        auth.setTitle("VIP");
        auth.setAddDays("30");
        memberService.insertMemberAuth(auth);
        vo = play(uid, "1141", video.getId());
        assertEquals("0", vo.getVideoneedpost());
        assertEquals(EncryptUtils.aesEncrypt("http://v/paid"), vo.getUrl());
    }

    @Test
    void topicAdministration() {
        String tag = unique("admin");
        Topic topic = topic("list " + tag);
        topic("list " + tag + " two");
        Topic example = new Topic();
        example.setTitle(tag);
        // A title search with the shared tag matches both topics, with a total of 2 on page 1 of
        // size 10.
        OnePage<Topic> page = (OnePage<Topic>) topicService.getTopicList(example, 1, 10).getData();
        assertEquals(2, page.getTotal());
        assertEquals("list " + tag, ((Topic) topicService.getTopicById(topic.getId() + "").getData()).getTitle());
        // An empty id gives 400.
        assertEquals(400, topicService.getTopicById("").getCode());

        TopicRelation video = video(topic.getId(), "http://v/a", FreeEnum.FREE, BaseStatusEnum.NORMAL, 1);
        // A new video takes its topic's icon. A relation pointing at a missing topic gives 404.
        assertEquals("icon.jpg", video.getIcon());
        TopicRelation orphan = new TopicRelation();
        orphan.setTopicId(-1L);
        assertEquals(404, topicService.saveTopicRelation(orphan).getCode());

        Topic change = new Topic();
        change.setId(topic.getId());
        change.setIcon("new.jpg");
        // Sets a new icon, then updates again with a null icon. The title and the icon new.jpg are
        // both expected to survive, and the topic's videos are expected to show the new icon.
        topicService.updateTopic(change);
        change.setIcon(null);
        topicService.updateTopic(change);
        assertEquals("list " + tag, topicRepository.find(topic.getId()).getTitle());
        assertEquals("new.jpg", topicRepository.find(topic.getId()).getIcon());
        List<TopicRelation> videos = (List<TopicRelation>) topicService.getTopicRelation(topic.getId() + "").getData();
        assertEquals("new.jpg", videos.get(0).getIcon());

        video.setTargetName("renamed");
        topicService.updateTopicRelation(video);
        assertEquals("renamed", topicRelationRepository.find(video.getId()).getTargetName());
    }

    @Test
    void importedSheetShowsAsTopics() throws IOException {
        String code = unique("imp");
        Workbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet("Sheet1");
        // Header row. The data rows below put each value under the label of its column position.
        row(sheet, 0, "code", "title", "", "icon", "bg", "cover", "type", "", "", "", "", "", "", "video code", "name", "sort", "", "free", "content", "ware");
        // The first data row carries the topic fields and the first video. Row 2 is left out.
        row(sheet, 1, code, "imported", "", "i1", "b1", "c1", "图片", "", "", "", "", "", "", "v1", "first", "1", "", "是", "http://v/i1", "w1");
        // This row has only video fields, and its video is expected to join the topic above it.
        row(sheet, 3, "", "", "", "", "", "", "", "", "", "", "", "", "", "v2", "second", "2", "", "否", "http://v/i2", "w2");
        // This row has no video code and is expected to be skipped, leaving two imported video
        // rows.
        row(sheet, 4, "", "skipped: no video code");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);

        assertEquals("导入结束,导入2行", topicService.insertExclFile(new ByteArrayInputStream(out.toByteArray()), "topics.xlsx").getData());
        Long topicId = jdbc.queryForObject("select id from topic where code = ?", Long.class, code);
        Topic topic = topicRepository.find(topicId);
        // The type cell is expected to choose TOPIC_TEMPLATE_2. The icon cell i1 is expected to
        // become a full vertical image address.
        assertEquals("TOPIC_TEMPLATE_2", topic.getTemplateCode());
        assertEquals("http://image-cdn.example/ott80/vertical/i1.jpg", topic.getIcon());
        TopicPageVO page = (TopicPageVO) topicService.getTopic(uid(), DeviceTypeEnum.TV, "1141", topicId).getData();
        // The videos are expected in sheet order. The first row's free cell yields FREE and the
        // other row's UNFREE. The second video, which has no icon, shows the topic's icon.
        assertEquals(Arrays.asList("first", "second"), page.getTopicRelations().stream().map(TopicRelation::getTargetName).collect(Collectors.toList()));
        assertEquals(FreeEnum.FREE, page.getTopicRelations().get(0).getFree());
        assertEquals(FreeEnum.UNFREE, page.getTopicRelations().get(1).getFree());
        assertEquals(topic.getIcon(), page.getTopicRelations().get(1).getIcon());

        // An empty stream named topics.txt gives 407.
        assertEquals(407, topicService.insertExclFile(new ByteArrayInputStream(new byte[0]), "topics.txt").getCode());
    }

    private static void row(Sheet sheet, int index, String... cells) {
        // Fills cells from column 0 with string values. An empty string still creates a cell.
        Row row = sheet.createRow(index);
        for (int i = 0; i < cells.length; i++) {
            row.createCell(i).setCellValue(cells[i]);
        }
    }
}
