/*
 * Catches any exception that escapes a controller, logs it with its stack trace, and answers with
 * a JsonResult carrying StatusUtil.ERROR and a fixed "system busy, try again later" message, so
 * callers never see the exception detail.
 */
package com.hs.platfromservice.config;

import com.hs.platfromservice.utils.JsonResult;
import com.hs.platfromservice.utils.StatusUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

@ControllerAdvice
public class GlobalExceptionHandler {
    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    @ExceptionHandler(Exception.class)
    @ResponseBody
    public JsonResult handleException(Exception e) {
        log.error("#系统全局异常捕获#", e);
        return new JsonResult(StatusUtil.ERROR, "系统繁忙，请稍后再试！");
    }
}
