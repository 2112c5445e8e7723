/*
 * Handles single sign-on login and logout on the servlet session. loginIn posts the sign-on ticket
 * to the configured SSO URL and, when the reply's code is "0", stores the parsed user under
 * "LOGIN_USER" and the session id under an attribute named by the user id. loginOut later looks
 * for that same user-id attribute to decide whether this session belongs to the user before
 * invalidating it.
 */
package com.hs.platfromservice.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.hs.platfromservice.config.ProjectConfig;
import com.hs.platfromservice.entity.LoginUser;
import com.hs.platfromservice.utils.HttpUtil;
import com.hs.platfromservice.utils.JsonResult;
import com.hs.platfromservice.utils.StatusUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LoginService {
    private final static Logger log = LoggerFactory.getLogger(LoginService.class);
    /**
     * 60*60*6 = 21600 seconds, applied to the session after a successful login.
     */
    private final static Integer SESSION_TIMEOUT = 60*60*6;  // session过期时间（单位秒）

    @Autowired
    private ProjectConfig config;

    /**
     * 登陆入口
     */
    public JsonResult loginIn(String st, HttpServletRequest request) {
        try {
            String ssoUrl = ProjectConfig.SSO_URL;
            if (StringUtils.isEmpty(ssoUrl)) {
                log.error("登录 login（st= " + st +"），sso url连接地址配置错误，请核查");
                return new JsonResult(StatusUtil.ERROR);
            }
            // The ticket is appended as is to an "st=" body, and the raw reply is logged.
            String result = HttpUtil.sendPost(ssoUrl, "st=" + st);
            log.info("登录 login（st= " + st +"），调用sso result=" + result);
            if (!StringUtils.isEmpty(ssoUrl)) {
                JSONObject jsonObject = JSON.parseObject(result);
                // A reply that does not parse to an object, or whose code is anything but "0",
                // returns the login-failed result.
                if (jsonObject != null && "0".equals(jsonObject.getString("code"))) {
                    LoginUser loginUser = JSONObject.parseObject(jsonObject.getString("data"), LoginUser.class);
                    String sId = request.getSession().getId();
                    // The attribute key is the user id itself; its presence is what loginOut
                    // checks.
                    request.getSession().setAttribute(loginUser.getUserId(), sId);
                    request.getSession().setAttribute("LOGIN_USER", loginUser);
                    request.getSession().setMaxInactiveInterval(SESSION_TIMEOUT); // 超时6小时
                    return new JsonResult(StatusUtil.SUCCESS, "登录成功！", loginUser);
                } else {
                    return new JsonResult(StatusUtil.ERROR, "登录失败！");
                }
            } else {
                return new JsonResult(StatusUtil.ERROR, "登录失败！");
            }
        } catch (Exception e) {
            log.error("登录 login（st= " + st +"），发现异常：" + e.getMessage(), e);
            return new JsonResult(StatusUtil.ERROR, "登录出现异常！");
        }
    }

    /**
     * 退出登录
     */
    public JsonResult loginOut(String userId, HttpServletRequest request) {
        // Logout succeeds only in the session that logged this user id in; invalidating also
        // discards LOGIN_USER.
        if (request.getSession().getAttribute(userId) != null) {
            request.getSession().removeAttribute(userId);
            request.getSession().invalidate();
            return new JsonResult(StatusUtil.SUCCESS, "注销成功！");
        } else {
            return new JsonResult(StatusUtil.ERROR, "注销失败！");
        }
    }
}
