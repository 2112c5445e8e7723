/*
 * Provides POST login and logout endpoints under /docApi that pass the submitted value and the
 * servlet request to LoginService and return its JsonResult.
 */
package com.hs.platfromservice.controller;

import com.hs.platfromservice.service.LoginService;
import com.hs.platfromservice.utils.JsonResult;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * desc: 登录控制器
 **/
@RestController
@RequestMapping("/docApi")
public class LoginController {
    @Autowired
    private LoginService loginService;

    /**
     * 登录
     * @param st
     * @param request
     * @return
     */
    @RequestMapping(value = "/loginIn",method = RequestMethod.POST)
    public JsonResult loginIn(String st, HttpServletRequest request){
        // st is an optional parameter and may be null; the raw HttpServletRequest is handed over
        // together with it.
        return loginService.loginIn(st,request);
    }

    /**
     * 登出
     * @param userId
     * @param request
     * @return
     */
    @RequestMapping(value = "/loginOut",method = RequestMethod.POST)
    public JsonResult loginOut(String userId, HttpServletRequest request){
        // userId is likewise optional, and the same kind of request object is passed through
        // unchanged.
        return loginService.loginOut(userId,request);
    }
}
