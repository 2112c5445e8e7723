/*
 * Answers GET /docApi/version with a fixed version string as the plain response body.
 */
package com.hs.platfromservice.controller;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * desc: 版本获取
 **/
@RestController
@RequestMapping("/docApi")
public class VersionController {

    @RequestMapping(value = "/version",method = RequestMethod.GET)
    public String version(){

        // The value is hard-coded rather than read from any build metadata.
        return "0.0.1";
    }
}
