/*
 * Reads the documentation JSON that BuildService leaves for a service and branch, and returns its
 * services in a JsonResult. It first checks the status file for a recorded error, then loads and
 * parses the JSON, and each failure maps to its own code from 101 to 105. Every file path goes
 * through isInsideJsonPath, so a serveName or branch containing .. cannot reach files outside
 * JSON_PATH.
 */
package com.hs.platfromservice.service;

import com.alibaba.fastjson.JSONObject;
import com.hs.platfromservice.config.ProjectConfig;
import com.hs.platfromservice.entity.ProjectDocumentEntity;
import com.hs.platfromservice.utils.FileUtil;
import com.hs.platfromservice.utils.JsonResult;
import com.hs.platfromservice.utils.StatusUtil;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DocumentJsonService {

    private static final Logger log = LoggerFactory.getLogger(DocumentJsonService.class);

    @Autowired
    private ProjectConfig config;

    /**
     * 获取文档json数据
     */
    public JsonResult getDocumentJsonData(String serveName, String branch) {

        String statusPathName = ProjectConfig.JSON_PATH + branch + File.separator + serveName + StatusUtil.STATUS_FILE_NAME;
        File statusFile = new File(statusPathName);
        // A missing status file is not an error; only content starting with STATUS_ERROR stops
        // here, and the returned message includes that content along with the reason BuildService
        // wrote after the comma.
        if (statusFile != null && isInsideJsonPath(statusFile) && statusFile.exists()) {
            String statusContent = FileUtil.getFileContent(statusFile);
            if (StringUtils.isNotEmpty(statusContent) && statusContent.startsWith(StatusUtil.STATUS_ERROR)) {
                return new JsonResult(105, "发布文档失败！（" + statusContent + "）");
            }
        }

        // jsonName is derived exactly as in BuildService, so both build the same path for the
        // JSON.
        String jsonName = ProjectConfig.DOC_JSON_PATH_NAME.substring(ProjectConfig.DOC_JSON_PATH_NAME.lastIndexOf(File.separator) + 1);
        String jsonPathName = ProjectConfig.JSON_PATH + branch + File.separator + serveName + File.separator + jsonName;
        File jsonFile = new File(jsonPathName);

        if (jsonFile == null || !isInsideJsonPath(jsonFile) || !jsonFile.isFile()) {
            log.error("json文件不存在！");
            return new JsonResult(104, "未发布过服务或服务发布失败，请重新发布！");
        }

        String jsContent = FileUtil.getFileContent(jsonFile);
        if (StringUtils.isEmpty(jsContent)) {
            log.error("json文件内容为空！");
            return new JsonResult(103, "json文件内容为空！");
        }

        ProjectDocumentEntity jsonEntity;
        try {
            // A null parse result gives code 102, while text that makes parsing throw gives 101.
            jsonEntity = JSONObject.parseObject(jsContent, ProjectDocumentEntity.class);
            if (jsonEntity == null) {
                return new JsonResult(102, "json文件格式异常！");
            }
        } catch (Exception e) {
            log.error("json转换异常！", e);
            return new JsonResult(101, "json转换异常！");
        }

        return new JsonResult(StatusUtil.SUCCESS, "OK", jsonEntity.getServices());
    }

    /**
     * Canonical paths resolve .. and symbolic links, and adding the separator to the base keeps a
     * sibling folder such as /data/json2 from matching the base /data/json. For example,
     * /data/json/../etc/x becomes /data/etc/x and returns false; any IOException also counts as
     * outside.
     */
    private static boolean isInsideJsonPath(File file) {
        try {
            String base = new File(ProjectConfig.JSON_PATH).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
}
