/*
 * Response wrapper that carries a status code, a message and an optional payload; Lombok generates
 * its getters, setters and toString.
 */
package com.hs.platfromservice.utils;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * JSON对象封装返回类对象
 */
@Getter
@Setter
@ToString
public class JsonResult {
    private Integer statusCode;
    private String msg;
    private Object payload;

    /**
     * Defaults to StatusUtil.SUCCESS with message SUCCESS; the payload constructor starts from
     * these.
     */
    public JsonResult() {
        this.statusCode = StatusUtil.SUCCESS;
        this.msg = "SUCCESS";
    }

    public JsonResult(Object data) {
        this();
        this.payload = data;
    }

    /**
     * Error form: the message is the exception's own message, which may be null, and the payload
     * stays null.
     */
    public JsonResult(Throwable e) {
        this.statusCode = StatusUtil.ERROR;
        this.msg = e.getMessage();
    }

    public JsonResult(Integer statusCode, String msg) {
        this.statusCode = statusCode;
        this.msg = msg;
    }

    public JsonResult(Integer statusCode, String msg, Object data) {
        this.statusCode = statusCode;
        this.msg = msg;
        this.payload = data;
    }
}
