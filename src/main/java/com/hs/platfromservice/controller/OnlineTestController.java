/*
 * Accepts an online interface test request and forwards the target URL, parameter text, project,
 * branch, type and the class and IDL type names to OnlineTestService.
 */
package com.hs.platfromservice.controller;

import com.hs.platfromservice.service.OnlineTestService;
import com.hs.platfromservice.utils.JsonResult;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * desc: 在线接口测试
 **/
@RestController
@RequestMapping("/docApi")
public class OnlineTestController {
    @Autowired
    private OnlineTestService onlineTestService;

    /**
     * 在线接口测试
     * @param userId
     * @param url
     * @param parameter
     * @return
     */
    @RequestMapping(value = "/onlineTest",method = RequestMethod.POST)
    public JsonResult onlineTest(String userId, String url, String parameter, String path_with_namespace,String branch,Integer type,String parameterClassName,String returnClassName,String parameterTypeIdl,String returnTypeIdl){

        // All parameters are optional, so missing values arrive as null, including type, which is
        // an Integer; this argument order must match the service signature, since most arguments
        // are Strings and a swap would still compile.
        return onlineTestService.onlineTest(url, parameter,path_with_namespace,branch, type, parameterClassName, returnClassName, parameterTypeIdl,returnTypeIdl);

    }

}
