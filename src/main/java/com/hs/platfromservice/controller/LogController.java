/*
 * Lets clients read a build's execution log by service name, branch and log type, delegating
 * entirely to LogService.
 */
package com.hs.platfromservice.controller;

import com.hs.platfromservice.service.LogService;
import com.hs.platfromservice.utils.JsonResult;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * desc: 获取执行日志控制器
 **/
@RestController
@RequestMapping("/docApi")
public class LogController {
    @Autowired
    private LogService logService;

    /**
     * 获取执行日志
     * @param serveName
     * @param branch
     * @param type
     * @return
     */
    @RequestMapping(value = "/getBuildExecLog",method = RequestMethod.GET)
    public JsonResult getBuildExecLog(String serveName, String branch, String type){

        // The three parameters have no @RequestParam, so each is an optional query parameter and
        // any missing one reaches LogService as null.
        return logService.getLogFile(serveName, branch, type);

    }
}
