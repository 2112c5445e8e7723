/*
 * Returns the text of a stored documentation or SDK generation log for one service and branch,
 * validating inputs and mapping the type string to LogType before FileUtil locates the file.
 */
package com.hs.platfromservice.service;

import com.hs.platfromservice.entity.enums.LogType;
import com.hs.platfromservice.utils.FileUtil;
import com.hs.platfromservice.utils.JsonResult;
import com.hs.platfromservice.utils.StatusUtil;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class LogService {
    public JsonResult getLogFile(String serveName,String branch,String type) {
        if(StringUtils.isEmpty(serveName)) {
            return new JsonResult(StatusUtil.ERROR,"服务名不能为空！");
        }
        if(StringUtils.isEmpty(branch)) {
            return new JsonResult(StatusUtil.ERROR,"分支不能为空！");
        }
        LogType logType = null;
        // Only the exact lowercase strings "doc" and "sdk" are accepted; "DOC" or null gets the
        // type error.
        if("doc".equals(type)) {
            logType = LogType.DOC;
        } else if("sdk".equals(type)) {
            logType = LogType.SDK;
        } else {
            return new JsonResult(StatusUtil.ERROR,"日志类型错误！");
        }
        File logFile = FileUtil.getLogFile(serveName, branch, logType);
        if(logFile.exists() && logFile.isFile()) {
            String fileContent = FileUtil.getFileContent(logFile);
            return new JsonResult(fileContent);
        } else {
            // A missing log yields an empty-string result, not an error.
            return new JsonResult("");
        }
    }
}
