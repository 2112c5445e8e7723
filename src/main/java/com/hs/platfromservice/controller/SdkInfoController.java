/*
 * Handles SDK build endpoints: /sdkList returns the SDK build list from SdkService, and /buildSdk
 * validates, throttles and queues an SDK build on SdkBlockingQueueService, then deletes the
 * earlier SDK execution log for that path and branch. Throttling uses the static genSdkInfo map,
 * which is separate from the document build map, so a document build and an SDK build for the same
 * project do not block each other.
 */
package com.hs.platfromservice.controller;

import com.hs.platfromservice.entity.NexusProjectEntity;
import com.hs.platfromservice.entity.enums.LogType;
import com.hs.platfromservice.service.SdkBlockingQueueService;
import com.hs.platfromservice.service.SdkService;
import com.hs.platfromservice.utils.FileUtil;
import com.hs.platfromservice.utils.JsonResult;
import com.hs.platfromservice.utils.StatusUtil;
import com.hs.platfromservice.vo.CommonResultVo;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * desc: 用于从前端获取SDK构建信息
 **/
@RestController
@RequestMapping("/docApi")
public class SdkInfoController {
    private static final Logger log = LoggerFactory.getLogger(SdkInfoController.class);
    @Resource
    private SdkService sdkService;
    /*记录各项目最近一次发布SDK的时间*/
    private static Map<String, Date> genSdkInfo = new ConcurrentHashMap<>();
    @Autowired
    private SdkBlockingQueueService sdkBlockingQueueService;
    /**
     *  sdk列表
     * @param userId
     * @param branch
     * @return
     */
    @RequestMapping(value = "/sdkList", method = RequestMethod.POST)
    public JsonResult getSdkLists(@RequestParam String userId,
                                  @RequestParam String branch, String path_with_namespace) {
      // path_with_namespace carries no @RequestParam and may arrive as null, while branch is
      // required.
      return sdkService.getSdkBuildList(branch, path_with_namespace);
    }

    /**
     * 构建SDK
     * @param userId
     * @param id
     * @param description
     * @param branch
     * @param path_with_namespace
     * @return
     */
    @RequestMapping(value = "/buildSdk",method = RequestMethod.POST)
    public synchronized CommonResultVo buildSdk(@RequestParam String userId, @RequestParam int id,
                                          @RequestParam String description,
                                          @RequestParam String branch,
                                          @RequestParam String path_with_namespace){
        // synchronized serialises the check and update of genSdkInfo per controller instance, so
        // two simultaneous requests for one path cannot both pass the two-minute window.
        CommonResultVo resultVo = new CommonResultVo();
        // StringUtils.isEmpty rejects both null and empty paths; a '..' segment in path or branch
        // also fails with 101 before anything is recorded.
        if (StringUtils.isEmpty(path_with_namespace)
                || hasParentSegment(path_with_namespace) || hasParentSegment(branch)){
            //Git项目参数非法
            log.error("/buildSdk: invalid parameter {}", path_with_namespace);
            resultVo.setStatusCode(101);
            resultVo.setMsg("Git项目参数非法");
            return resultVo;
        }
        // Same window rule as document builds: a request at 14:01:59 after one accepted at
        // 14:00:00 has a cutoff of 13:59:59, earlier than the last time, so it gets 102.
        Date lastPublishTime = genSdkInfo.get(path_with_namespace);
        if(lastPublishTime != null){
            Date now = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(now);
            cal.add(Calendar.MINUTE, -2);
            Date twoMinutesBefore = cal.getTime();
            if(twoMinutesBefore.getTime() < lastPublishTime.getTime()){
                log.error("/buildDoc: too frequent publish: {}", path_with_namespace);
                resultVo.setStatusCode(102);
                resultVo.setMsg("该服务SDK发布过于频繁，请发布2分钟后再重试发布");
                return resultVo;
            }
        }
        // Recorded before queuing and keyed only by path, so all branches of a project share one
        // SDK window.
        genSdkInfo.put(path_with_namespace, new Date());
        //加入项目队列，类型为SDK
        NexusProjectEntity projectEntity = new NexusProjectEntity();
        projectEntity.setDescription(description);
        projectEntity.setId(id);
        projectEntity.setBranch(branch);
        projectEntity.setPath_with_namespace(path_with_namespace);
        projectEntity.setUserId(userId);
        // The queued entity carries description, id, branch, path and userId taken straight from
        // the request.
        sdkBlockingQueueService.addProject(projectEntity);
        //删除执行日志文件
        File logFile = FileUtil.getLogFile(path_with_namespace, branch, LogType.SDK);
        if(logFile.isFile() && logFile.exists()){
            log.info("删除执行日志文件：" + logFile.getPath());
            logFile.delete();
        }
        resultVo.setStatusCode(StatusUtil.SUCCESS);
        resultVo.setMsg("发布SDK命令已提交，请耐心等待...");
        return resultVo;
    }

    /**
     * Same check as in the document controller: true only when a segment split on '/' or backslash
     * is exactly '..', and false for null.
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
