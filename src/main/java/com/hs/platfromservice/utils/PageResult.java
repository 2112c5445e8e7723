/*
 * Response wrapper like JsonResult that adds page number, page size and total count next to the
 * payload for paged results; Lombok generates its accessors and toString.
 */
package com.hs.platfromservice.utils;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * JSON对象封装返回类对象带分页数据
 */
@Getter
@Setter
@ToString
public class PageResult {
    private Integer statusCode;
    private String msg;
    private Object payload;
    private Integer pageNum;
    private Integer pageSize;
    private Integer total;

    public PageResult() {
        this.statusCode = StatusUtil.SUCCESS;
        this.msg = "SUCCESS";
    }

    public PageResult(Object data) {
        this();
        this.payload = data;
    }

    /**
     * Success result for one page; the paging values are stored as given, with no check against
     * the payload.
     */
    public PageResult(Object data, Integer pageNum, Integer pageSize, Integer total) {
        this();
        this.payload = data;
        this.pageNum = pageNum;
        this.pageSize = pageSize;
        this.total = total;
    }

    /**
     * Error form using the exception's message; payload and paging fields stay null.
     */
    public PageResult(Throwable e) {
        this.statusCode = StatusUtil.ERROR;
        this.msg = e.getMessage();
    }

    /**
     * The paging fields stay null in this form and the next; they can be set later through the
     * setters.
     */
    public PageResult(Integer statusCode, String msg) {
        this.statusCode = statusCode;
        this.msg = msg;
    }

    public PageResult(Integer statusCode, String msg, Object data) {
        this.statusCode = statusCode;
        this.msg = msg;
        this.payload = data;
    }
}
