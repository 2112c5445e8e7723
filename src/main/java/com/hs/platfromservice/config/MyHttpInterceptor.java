/*
 * Spring MVC interceptor that lets a request reach its handler only when it targets the login
 * endpoint or its session holds a LOGIN_USER attribute. Any other request gets a JSON
 * not-logged-in result, and the chain stops there.
 */
package com.hs.platfromservice.config;

import com.alibaba.fastjson.JSON;
import com.hs.platfromservice.utils.JsonResult;
import com.hs.platfromservice.utils.StatusUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 登录拦截：除登录接口外，会话中没有登录用户的请求返回未登录
 */
public class MyHttpInterceptor implements HandlerInterceptor {

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // The request URI must match exactly, so the login call itself needs no session.
        if ("/docApi/loginIn".equals(request.getRequestURI())) {
            return true;
        }
        // Passing false means anonymous requests do not get a session created just by this check.
        HttpSession session = request.getSession(false);
        if (session != null && session.getAttribute("LOGIN_USER") != null) {
            return true;
        }
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(JSON.toJSONString(new JsonResult(StatusUtil.NOT_LOGIN, "未登录，请先登录！")));
        // Returning false means the controller never runs, so the JSON written above is the whole
        // response.
        return false;
    }
}
