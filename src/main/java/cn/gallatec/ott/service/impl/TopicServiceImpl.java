/*
 * Serves topics, each an ordered set of related videos, to viewers and to admin screens, and
 * imports them from spreadsheets. For viewers it loads a topic with its NORMAL-status relations,
 * or builds playback data for one relation; an unfree relation may be gated by an authorization
 * check before any playback data is returned. Watch history and event logs go through the shared
 * thread pool, so they run after the response is built and their failures do not change it. Admin
 * methods page, create and edit topics and relations, and report failures as ApiCode results. The
 * Excel import writes rows straight through DBhelper and not through the repositories.
 */
package cn.gallatec.ott.service.impl;

import cn.gallatec.ott.entity.CourseWare;
import cn.gallatec.ott.entity.Topic;
import cn.gallatec.ott.entity.TopicRelation;
import cn.gallatec.ott.enums.ActionEnum;
import cn.gallatec.ott.enums.BaseStatusEnum;
import cn.gallatec.ott.enums.ContinuityEnum;
import cn.gallatec.ott.enums.DeviceTypeEnum;
import cn.gallatec.ott.enums.FreeEnum;
import cn.gallatec.ott.enums.HistoryTypeEnum;
import cn.gallatec.ott.enums.ModuleTypeEnum;
import cn.gallatec.ott.page.OnePage;
import cn.gallatec.ott.repository.CourseRepository;
import cn.gallatec.ott.repository.CourseWareRepository;
import cn.gallatec.ott.repository.TopicRelationRepository;
import cn.gallatec.ott.repository.TopicRepository;
import cn.gallatec.ott.result.ApiCode;
import cn.gallatec.ott.result.ApiResult;
import cn.gallatec.ott.service.AuthService;
import cn.gallatec.ott.service.MemberEventService;
import cn.gallatec.ott.service.MemberHistoryService;
import cn.gallatec.ott.service.PlayLogService;
import cn.gallatec.ott.service.TopicService;
import cn.gallatec.ott.util.BaseConstant;
import cn.gallatec.ott.util.DBhelper;
import cn.gallatec.ott.util.EncryptUtils;
import cn.gallatec.ott.util.SnowflakeIdUtil;
import cn.gallatec.ott.vo.AuthVO;
import cn.gallatec.ott.vo.TopicPageVO;
import cn.gallatec.ott.vo.VoideUrlVO;

import java.io.InputStream;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.web.bind.annotation.PostMapping;

@Service
public class TopicServiceImpl implements TopicService {
	private static final Logger log = LoggerFactory.getLogger(TopicServiceImpl.class);

	@Autowired
	private TopicRepository topicRepository;

	@Autowired
	private TopicRelationRepository topicRelationRepository;

	@Autowired
	private MemberEventService memberEventService;

	/**
	 * Runs event, history and video logging off the request thread.
	 */
	@Autowired
	private ExecutorService threadPoolAsyncTaskExecutor;

	@Autowired
	private AuthService authService;
	
	@Autowired
	private PlayLogService playLogService;
	
	@Autowired
	private MemberHistoryService memberHistoryService;
	
	@Autowired
	private CourseWareRepository courseWareRepository;
	
	@Autowired
	private CourseRepository courseRepository;
	
	  /**
     * 2003- 版本的excel
     */
    private final static String excel2003L =".xls";
    /**
     * 2007+ 版本的excel
     */
    private final static String excel2007U =".xlsx";

	@Override
	public ApiResult getTopic(String uid, DeviceTypeEnum deviceType, String channel, Long id) {
		if (StringUtils.isBlank(uid)) {
			return ApiResult.error(ApiCode.NO_UID);
		}
		if (Objects.isNull(id)) {
			return ApiResult.error(ApiCode.PARAMETER_ERROR);
		}
		Topic topic = topicRepository.find(id);
		if (Objects.isNull(topic)) {
			return ApiResult.error(ApiCode.NOT_RESOURSE);
		}
		List<TopicRelation> topicRelations = topicRelationRepository.getByTopicIdAndStatusOrderBySort(topic.getId(), BaseStatusEnum.NORMAL);
		for (TopicRelation topicRelation : topicRelations) {
			// Relations of target type 1 have their content cleared, so the topic listing does not
			// carry it; getVideo is the path that returns content, and only in encrypted form.
			if (topicRelation.getTargetType()==1) {
				topicRelation.setTargetContent(null);
			}
		}
		TopicPageVO topicPageVO = new TopicPageVO();
		topicPageVO.setTopic(topic);
		topicPageVO.setTopicRelations(topicRelations);
		topicPageVO.setModuleType(ModuleTypeEnum.TOPIC);
		threadPoolAsyncTaskExecutor.execute(() ->
				memberEventService.saveLog(uid, id+"", ActionEnum.TOPIC, "topic_id", topic.getId()+"", channel, deviceType)
		);
		return ApiResult.ok(topicPageVO);
	}

	@Override
	public ApiResult getVideo(String uid, DeviceTypeEnum deviceType, String channel, Long id) {
		if (StringUtils.isBlank(uid)) {
			return ApiResult.error(ApiCode.NO_UID);
		}
		if (Objects.isNull(id)) {
			return ApiResult.error(ApiCode.PARAMETER_ERROR);
		}
		//查询视频内容
		TopicRelation topicRelation = topicRelationRepository.find(id);
		if (Objects.isNull(topicRelation)) {
			return ApiResult.error(ApiCode.NOT_RESOURSE);
		}
		//视频基本信息
		VoideUrlVO voideUrlVO = new VoideUrlVO();
		voideUrlVO.setVideoid(topicRelation.getId());
		voideUrlVO.setVideoname(topicRelation.getTargetName());
		voideUrlVO.setContinuity(ContinuityEnum.DISCONTINUOUS_PLAY);

		// The content is encrypted before the pay check, so the plain value never reaches the
		// response; the encrypted url is later handed to playLogService.
		String url = EncryptUtils.aesEncrypt(topicRelation.getTargetContent());
		//付费校验
		if (FreeEnum.UNFREE.equals(topicRelation.getFree()) && !Objects.equals(channel,"1162")) {

			//订单校验
			AuthVO auth = authService.getAuth(uid,BaseConstant.KLXT_MEMBER_ORDER_PRODUCT_ID,"0");
				// An auth type of "0" returns early with videoneedpost "1", no url and no play
				// log, and records no watch history or event.
				if(StringUtils.equals("0", auth.getType())) {
					voideUrlVO.setVideoneedpost("1");
					return ApiResult.ok(voideUrlVO);
				}
		}

		// Holds only the fields the history record needs: the topic id as course id, and the
		// relation icon as play url.
		CourseWare courseWare = new CourseWare();
		courseWare.setCourseId(topicRelation.getTopicId());
		courseWare.setTitle(topicRelation.getTargetName());
		courseWare.setPlayUrl(topicRelation.getIcon());

		//保存观看日志，历史记录
		saveLog(uid, deviceType, channel, topicRelation, courseWare);


		//获取播放记录
		voideUrlVO = playLogService.getPlayLog(uid, id, url, voideUrlVO);
		
		// Overwrites any needpost value from playLogService: "1" when the encrypted url is blank,
		// otherwise "0".
		String post = StringUtils.isBlank(url) ? "1" : "0";
		voideUrlVO.setVideoneedpost(post);
		
		return ApiResult.ok(voideUrlVO);
	}

	@Override
	public ApiResult getTopicList(Topic topic,Integer pageNo, Integer pageSize) {
		
		// Wraps the caller's own title in % wildcards for a pattern match, so the passed Topic is
		// changed.
		if(StringUtils.isNotBlank(topic.getTitle())) {
			topic.setTitle("%"+topic.getTitle()+"%");
		}
		
		long count = topicRepository.count(topic);
		OnePage onePage = new OnePage(count, pageNo, pageSize);
		// A zero count returns the empty page without running the list query.
		if (count == 0) {
			return ApiResult.ok(onePage);
		}
		List<Topic> topicList = topicRepository.find(topic,onePage.getStart(), onePage.getPageSize());
		// A nonzero count with an empty page, such as a pageNo past the data, is reported as
		// NOT_FOUND rather than an empty page.
		if (topicList==null || topicList.size()==0) {
			return ApiResult.error(ApiCode.NOT_FOUND);
		}
		onePage.setList(topicList);
		return ApiResult.ok(onePage);
	}


	@Override
	public ApiResult getTopicById(String id) {
		
		if (StringUtils.isBlank(id)) {
			return ApiResult.error(ApiCode.PARAMETER_ERROR);
		}

		// A non-numeric id throws NumberFormatException out of this method; an unknown id returns
		// ok with a null body.
		Topic topic = topicRepository.find(Long.parseLong(id));
		return ApiResult.ok(topic);
	}

	@Override
	@Transactional
	public ApiResult updateTopic(Topic topic) {
		
		if (Objects.isNull(topic)) {
			return ApiResult.error(ApiCode.PARAMETER_ERROR);
		}

		try {
			topicRepository.update(topic);
			// Copies the topic icon onto all of its relations, matching the icon that
			// saveTopicRelation sets on create.
			topicRelationRepository.updateByTopicId(topic.getIcon(),topic.getId());
		} catch (Exception e) {
			log.error(e.getMessage());
			// The caught exception never reaches the transactional proxy, so rollback must be
			// flagged here; without it the topic update could commit while the relation update
			// failed.
			TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
			return ApiResult.error(ApiCode.UNKNOWN_ERROR);
		}
		return ApiResult.ok(topic);
	}

	@Override
	public ApiResult saveTopic(Topic topic) {
		if (Objects.isNull(topic)) {
			return ApiResult.error(ApiCode.PARAMETER_ERROR);
		}

		try {
			topic = topicRepository.save(topic);
		} catch (Exception e) {
			log.error(e.getMessage());
			return ApiResult.error(ApiCode.UNKNOWN_ERROR);
		}
		return ApiResult.ok(topic);
	}

	@Override
	public ApiResult getTopicRelation(String topicId) {
		if (StringUtils.isBlank(topicId)) {
			return ApiResult.error(ApiCode.PARAMETER_ERROR);
		}

		try {
			// Parsing happens inside the try, so a non-numeric topicId ends as UNKNOWN_ERROR.
			List<TopicRelation> topicRelationsList= topicRelationRepository.getByTopicIdAndStatusOrderBySort(Long.parseLong(topicId), BaseStatusEnum.NORMAL);
			return ApiResult.ok(topicRelationsList);
		} catch (Exception e) {
			log.error(e.getMessage());
			return ApiResult.error(ApiCode.UNKNOWN_ERROR);
		}

	}
	
	@Override
	public ApiResult saveTopicRelation(TopicRelation topicRelation) {
		if (Objects.isNull(topicRelation)) {
			return ApiResult.error(ApiCode.PARAMETER_ERROR);
		}

		try {
			//通过topicId 获取topic对象 拿到icon属性值 作为视频图标展示
			Topic topic = topicRepository.find(topicRelation.getTopicId());
			if (Objects.isNull(topic)) {
				return ApiResult.error(ApiCode.NOT_FOUND);
			}
			topicRelation.setIcon(topic.getIcon());
			topicRelation = topicRelationRepository.save(topicRelation);
		} catch (Exception e) {
			log.error(e.getMessage());
			return ApiResult.error(ApiCode.UNKNOWN_ERROR);
		}
		return ApiResult.ok(topicRelation);
	}
	
	@Override
	public ApiResult updateTopicRelation(TopicRelation topicRelation) {
		
		if (Objects.isNull(topicRelation)) {
			return ApiResult.error(ApiCode.PARAMETER_ERROR);
		}

		try {
			// Saves the relation as sent; its icon is not re-synced with the topic here.
			topicRelationRepository.update(topicRelation);
		} catch (Exception e) {
			log.error(e.getMessage());
			return ApiResult.error(ApiCode.UNKNOWN_ERROR);
		}
		return ApiResult.ok(topicRelation);
	}
	
	
	@PostMapping("/insertExclFile")
	@Override
	public ApiResult  insertExclFile(InputStream in, String originalFilename) {
		Workbook rwb=null;  
		int rows=0; //导入行数
		// Only format detection or workbook parsing errors give FILE_UPLOAD_ERROR; importTopic
		// catches its own errors, so a half-done import still reports ok with the count reached.
		try{  
			rwb = getWorkbook(in, originalFilename);
			rows=importTopic(rwb);
			}
			catch (Exception e) {
				e.printStackTrace();
				return ApiResult.error(ApiCode.FILE_UPLOAD_ERROR);
			}  
			finally {
				// Closes the workbook whatever the outcome.
				IOUtils.closeQuietly(rwb);
			}
		return ApiResult.ok("导入结束,导入"+rows+"行");
	}
	
	/**
	 * Reads the sheet named "Sheet1", with row 0 as the header and one relation per data row. A
	 * row with column 0 filled also opens a new topic, and later rows with blank column 0 attach
	 * to it. Example: rows 1 (code A), 2 (blank), 3 (code B) insert topic A and a relation, then a
	 * relation under A, then topic B and a relation. A missing sheet or any error stops the loop
	 * and returns the count so far.
	 */
	public int importTopic(Workbook rwb) {
		int rows=0; //总行数
		int imported=0; //导入行数
		try {
            Sheet rs = rwb.getSheet("Sheet1");
            // getLastRowNum is the zero-based index of the last row, hence i <= rows; a sheet
            // holding only the header gives 0 and no loop.
            rows=rs.getLastRowNum();
            int cols = 0;
            if (rows > 0) {
                // cols is only printed.
                cols = rs.getRow(0).getLastCellNum();
            }
            System.out.println("cols:" + cols + " rows:" + rows);
            DBhelper db = new DBhelper();
            // Data rows before any row with column 0 filled attach to this fresh id, for which the
            // import writes no topic row.
            long pId =SnowflakeIdUtil.getSnowflakeIdUtil().nextId();
            // Relation rows reuse the icon URL of the latest topic row; before any topic row it is
            // empty.
            String icon = "";
            for (int i = 1; i <= rows; i++) {
            	Row row = rs.getRow(i);
            	// Rows with blank column 13 are skipped whole, even if column 0 would start a
            	// topic.
            	if (Objects.isNull(row) || StringUtils.isBlank(getCell(row.getCell(13)))) {
					continue;
				}
            	if (StringUtils.isNotBlank(getCell(row.getCell(0)))) {
            		pId =SnowflakeIdUtil.getSnowflakeIdUtil().nextId();
            		 String code = getCell(row.getCell(0));//代号
            		 String title = getCell(row.getCell(1));
            		 icon = getCell(row.getCell(3));
            		 // Image cells hold bare file names, which are expanded into full .jpg URLs
            		 // under a fixed image path.
            		 icon = "http://image-cdn.example/ott80/vertical/"+icon+".jpg";
            		 String bgImg = getCell(row.getCell(4));
            		 bgImg = "http://image-cdn.example/ott80/test/"+bgImg+".jpg";
            		 String coverImg = getCell(row.getCell(5));
            		 coverImg = "http://image-cdn.example/ott80/test/"+coverImg+".jpg";
            		 String template = "TOPIC_TEMPLATE_1";
            		 String showType = getCell(row.getCell(6));
            		 // A show type of "图片" selects template 2; any other value, including a blank
            		 // one, keeps template 1.
            		 if ("图片".equals(showType)) {
            			 template = "TOPIC_TEMPLATE_2";
					}
            		 db.AddU("insert into topic (id,code,title,icon,bg_img,template_code,status,cover_img) values (?,?,?,?,?,?,?,?)",
                          	new String[]{pId+"",code,title,icon,bgImg,template,"1",coverImg});
                }
            	long id =SnowflakeIdUtil.getSnowflakeIdUtil().nextId();
            	String code = getCell(row.getCell(13));
            	String targetName = getCell(row.getCell(14));
            	String sort = getCell(row.getCell(15));
            	String free = getCell(row.getCell(17));
            	// Only "是" means "1"; any other value, null included, is stored as "0".
            	if ("是".equals(free)) {
            		free = "1";
				}else {
					free = "0";
				}
            	String targetContent = getCell(row.getCell(18));
            	String wareImg = getCell(row.getCell(19));
            	wareImg = "http://image-cdn.example/ott80/test/"+wareImg+".jpg";
            	db.AddU("insert into topic_relation (id,topic_id,target_content,free,sort,status,code,target_name,icon) values (?,?,?,?,?,?,?,?,?)",
                      	new String[]{id+"",pId+"",targetContent,free,sort,"1",code,targetName,icon});
            	// Counts relation inserts only; topic rows are not counted.
            	imported++;
            }
        }catch (Exception e) {
			e.printStackTrace();
		}
		
		return imported;
	}
	
	private void saveLog(String uid, DeviceTypeEnum deviceType, String channel, TopicRelation topicRelation, CourseWare courseWare) {
        threadPoolAsyncTaskExecutor.execute(() -> {
            //保存为观看历史
            memberHistoryService.saveCourseMemberHistory(uid, courseWare, HistoryTypeEnum.TOPIC);
            //操作日志
            memberEventService.saveVideoLog(uid, ActionEnum.VIDEO, "topic_video", topicRelation.getId() + "", channel, deviceType);
        });
    }
	
	/**
	 * Chooses the workbook type from the exact, case-sensitive text after the last dot, so "a.XLS"
	 * is rejected; a name without a dot makes substring throw, which the caller also turns into
	 * FILE_UPLOAD_ERROR.
	 */
	private Workbook getWorkbook(InputStream inStr,String fileName) throws Exception{  
	    Workbook wb = null;  
	    String fileType = fileName.substring(fileName.lastIndexOf("."));  
	    if(excel2003L.equals(fileType)){  
	        wb = new HSSFWorkbook(inStr);  //2003-
	    }else if(excel2007U.equals(fileType)){  
	        wb = new XSSFWorkbook(inStr);  //2007+
	    }else{  
	        throw new Exception("解析的文件格式有误！");  
	    }  
	    return wb;  
	}  
	
	private String getCell(Cell cell) {
        if (Objects.nonNull(cell)) {
            // Forces the cell to string type so numbers read as text (a sort value of 3 becomes
            // "3"); this changes the cell in the in-memory workbook, and a missing cell gives
            // null, which isBlank treats as blank.
            cell.setCellType(Cell.CELL_TYPE_STRING);
            return cell.getStringCellValue();
        }
        return null;
    }

}
