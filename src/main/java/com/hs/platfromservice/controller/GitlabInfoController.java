/*
 * Serves the document-build endpoints under /docApi: listing and searching whitelisted services
 * with their last build time, submitting a build, and returning the built document JSON. A submit
 * request is checked for an empty path or a '..' segment in path or branch. It is then throttled
 * per project path through the static genDocInfo map and queued on BlockingQueueService, after
 * which the earlier DOC execution log for that path and branch is deleted. The list and search
 * endpoints both start from the full whitelist and return status 103 with an empty payload when it
 * is null or empty.
 */
package com.hs.platfromservice.controller;

import com.hs.platfromservice.entity.GitProjectListEntity;
import com.hs.platfromservice.entity.ProjectLatestBuildEntity;
import com.hs.platfromservice.entity.SdkBuildEntity;
import com.hs.platfromservice.entity.ServiceWhitelistEntity;
import com.hs.platfromservice.entity.enums.LogType;
import com.hs.platfromservice.repository.DocBuildRepository;
import com.hs.platfromservice.service.BlockingQueueService;
import com.hs.platfromservice.service.DocumentJsonService;
import com.hs.platfromservice.service.SdkService;
import com.hs.platfromservice.service.ServiceWhitelistService;
import com.hs.platfromservice.utils.FileUtil;
import com.hs.platfromservice.utils.JsonResult;
import com.hs.platfromservice.utils.StatusUtil;
import com.hs.platfromservice.vo.CommonResultVo;
import com.hs.platfromservice.vo.GitProjectListVo;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * desc: 用于从前端获取文档构建信息
 **/
@RestController
@RequestMapping("/docApi")
public class GitlabInfoController {
    private static final Logger log = LoggerFactory.getLogger(GitlabInfoController.class);

    private static final int publishInterval = 2*60*1000;   // 同一个项目2分钟内不能重新发布

    /**
     * Last accepted build time per path_with_namespace. It is static and keyed by path only, so
     * every branch of one project shares a single two-minute window, and this class only ever adds
     * or replaces entries.
     */
    private static Map<String, Date> genDocInfo = new ConcurrentHashMap<>();

    @Autowired
    private BlockingQueueService blockingQueueService;

    @Autowired
    private DocumentJsonService documentJsonService;

    @Autowired
    private SdkService sdkService;

    @Autowired
    private ServiceWhitelistService serviceWhitelistService;

    @Autowired
    private DocBuildRepository docBuildRepository;

    /**
     * 获取文档工程列表
     * @param userId
     * @param branch
     * @return
     */
    @RequestMapping(value = "/projectList",method = RequestMethod.GET)
    public GitProjectListVo getProjectLists(@RequestParam String userId,
                                            @RequestParam String branch){
        GitProjectListVo vo = new GitProjectListVo();
        List<ServiceWhitelistEntity> whiteListEntity = serviceWhitelistService.getWhitelistAll();
        if(whiteListEntity == null || whiteListEntity.isEmpty()){
            log.error("/projectList: failed to get project list from DB!");
            vo.setStatusCode(103);
            vo.setMsg("获取微服务工程列表异常");
            vo.setPayload(new ArrayList<>());
            return vo;
        }
        List<GitProjectListEntity> entityNewList = new ArrayList<>();
        for(ServiceWhitelistEntity temp : whiteListEntity){
            GitProjectListEntity current = new GitProjectListEntity();
            // Each whitelist row becomes one list entry; the id is narrowed with intValue(), and
            // the caller's branch and userId are copied onto every entry.
            current.setId(temp.getId().intValue());
            current.setBranch(branch);
            current.setPath_with_namespace(temp.getServiceName());
            current.setTestUrl(temp.getTestUrl());
            current.setProdUrl(temp.getProdUrl());
            current.setDescription(temp.getDescription());
            current.setUserId(userId);
            // One repository query per service for this branch; only the first returned row's
            // updateDate is formatted, and with no rows updateDate stays unset.
            List<ProjectLatestBuildEntity> list = docBuildRepository.
                    getDocBuildByServiceName(branch, temp.getServiceName());
            if(list != null && !list.isEmpty()){
                current.setUpdateDate(DateFormatUtils.format(list.get(0).getUpdateDate(), "yyyy-MM-dd HH:mm:ss"));
            }
            entityNewList.add(current);
        }
        vo.setStatusCode(StatusUtil.SUCCESS);
        vo.setMsg("正常返回");
        vo.setPayload(entityNewList);
        return vo;
    }

    /**
     * 生成文档
     * @param id
     * @param description
     * @param branch
     * @param path_with_namespace
     * @param userId
     * @return
     */
    @RequestMapping(value = "/buildDoc",method = RequestMethod.POST)
    public synchronized CommonResultVo genProjectFiles(@RequestParam int id,
                                      @RequestParam String description,
                                      @RequestParam String branch,
                                      @RequestParam String path_with_namespace,
                                      @RequestParam String userId){
        // synchronized makes the read, compare and put on genDocInfo one step per controller
        // instance, so two concurrent requests for the same path cannot both pass the throttle.
        CommonResultVo vo = new CommonResultVo();
        // Rejects with 101 a null or empty path, or a path or branch with a '..' segment, before
        // anything is recorded or queued.
        if(path_with_namespace == null || path_with_namespace.equals("")
                || hasParentSegment(path_with_namespace) || hasParentSegment(branch)){
            // 参数检查失败
            log.error("/buildDoc: invalid parameter {}", path_with_namespace);
            vo.setStatusCode(101);
            vo.setMsg("Git项目参数非法");

            return vo;
        }
        // Throttle example: last accepted at 10:00:00 and now 10:01:30 gives a cutoff of 09:59:30,
        // which is earlier than 10:00:00, so status 102 is returned; at 10:02:00 the cutoff equals
        // 10:00:00, the strict comparison fails and the build is accepted.
        Date lastPublishTime = genDocInfo.get(path_with_namespace);
        if(lastPublishTime != null){
            Date now = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(now);
            cal.add(Calendar.MINUTE, -2);
            Date twoMinutesBefore = cal.getTime();
            if(twoMinutesBefore.getTime() < lastPublishTime.getTime()){
                log.error("/buildDoc: invalid parameter {}", path_with_namespace);
                vo.setStatusCode(102);
                vo.setMsg("Git项目发布过于频繁，请添加或发布2分钟后再重试发布");

                return vo;
            }
        }
        // The time is recorded before the project is queued, so the window starts even if a later
        // step throws.
        genDocInfo.put(path_with_namespace, new Date());
        GitProjectListEntity projectEntity = new GitProjectListEntity();
        projectEntity.setId(id);
        projectEntity.setDescription(description);
        projectEntity.setBranch(branch);
        projectEntity.setPath_with_namespace(path_with_namespace);
        projectEntity.setUserId(userId);
        // Only id, description, branch, path and userId are set; testUrl, prodUrl and updateDate
        // stay empty on the queued entity.
        blockingQueueService.addProject(projectEntity);
        // Clears the earlier DOC execution log for this path and branch after queuing; the isFile
        // check skips directories, and the boolean returned by delete() is ignored.
        File logFile = FileUtil.getLogFile(path_with_namespace, branch, LogType.DOC);
        if(logFile.isFile() && logFile.exists()){
            log.info("删除执行日志文件：" + logFile.getPath());
            logFile.delete();
        }
        // Success means the project was handed to the queue service, not that a build finished.
        vo.setStatusCode(StatusUtil.SUCCESS);
        vo.setMsg("发布命令已提交，请耐心等待...");
        return vo;
    }

    /**
     * 模糊搜索文档工程列表接口
     * @param userId
     * @param keyWord
     * @return
     */
    @RequestMapping(value = "/searchProject",method = RequestMethod.GET)
    public GitProjectListVo getsearchProject(@RequestParam String keyWord,
                                             @RequestParam String userId){
        GitProjectListVo vo = new GitProjectListVo();
        List<ServiceWhitelistEntity> whiteListEntity = serviceWhitelistService.getWhitelistAll();
        if (whiteListEntity == null || whiteListEntity.isEmpty()) {
            // 服务列表为空
            log.error("/searchProject: failed to get project list from DB!");
            vo.setStatusCode(103);
            vo.setMsg("获取微服务工程列表异常");
            vo.setPayload(new ArrayList<>());
            return vo;
        }
        List<GitProjectListEntity> finalEntityList = new ArrayList<>();
        for (ServiceWhitelistEntity currentProject : whiteListEntity) {
            // Case-sensitive substring match on the service name; an empty keyWord matches every
            // service.
            if (currentProject.getServiceName().contains(keyWord)){
                // 包含关键字查询对象生成GitProjectListEntity对象
                GitProjectListEntity entity = new GitProjectListEntity();
                entity.setPath_with_namespace(currentProject.getServiceName());
                entity.setDescription(currentProject.getDescription());
                // Search results always use branch master, and their last update time comes from
                // SDK build records via sdkService rather than from docBuildRepository as in
                // /projectList.
                entity.setBranch("master");
                entity.setTestUrl(currentProject.getTestUrl());
                entity.setProdUrl(currentProject.getProdUrl());
                entity.setId(currentProject.getId().intValue());
                // 查询最近更新时间
                List<SdkBuildEntity> list = sdkService.
                        getSdkBuildByServiceName("master", currentProject.getServiceName());
                if(list != null && !list.isEmpty()){
                    entity.setUpdateDate(DateFormatUtils.
                            format(list.get(0).getUpdateDate(), "yyyy-MM-dd HH:mm:ss"));
                }
                finalEntityList.add(entity);
            }
        }
        vo.setStatusCode(StatusUtil.SUCCESS);
        vo.setMsg("正常返回");
        vo.setPayload(finalEntityList);
        return vo;
    }

    /**
     * json 数据接口
     * @param path_with_namespace
     * @param branch
     * @param userId
     * @return
     */
    @RequestMapping(value = "/getDoc",method = RequestMethod.GET)
    public JsonResult getProjectDoc(@RequestParam String path_with_namespace,
                                     @RequestParam String branch,
                                     @RequestParam String userId){
        // Returns whatever JsonResult the document service builds for this path and branch.
        return documentJsonService.getDocumentJsonData(path_with_namespace, branch);
    }

    /**
     * Splits on both '/' and backslash and reports true only when some segment is exactly '..':
     * 'a/../b' is true, while 'a..b' and '...' are false; null gives false, so callers check the
     * null path separately.
     */
    private static boolean hasParentSegment(String value) {
        if (value == null) {
            return false;
        }
        for (String part : value.split("[/\\\\]")) {
            if ("..".equals(part)) {
                return true;
            }
        }
        return false;
    }
}
