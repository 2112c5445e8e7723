/*
 * Exposes a GET endpoint under /docApi that hands paging and user filters straight to the audit
 * log service and returns its page result unchanged.
 */
package com.hs.platfromservice.controller;

import com.hs.platfromservice.service.AuditLogService;
import com.hs.platfromservice.utils.PageResult;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * desc: 审计日志
 **/
@RestController
@RequestMapping("/docApi")
public class AuditLogControoler {
    @Autowired
    private AuditLogService auditLogService;

    /**
     * 分页获取审计日志列表
     * @param pageNum
     * @param pageSize
     * @param userId
     * @return
     */
    @RequestMapping(value = "/getAuditLogList",method = RequestMethod.GET)
    public PageResult getAuditLogList(Integer pageNum, Integer pageSize, String userId){
        // pageNum, pageSize and userId carry no @RequestParam, so Spring binds them as optional
        // query parameters and passes null for any that are absent.
        return auditLogService.getAuditLogList(pageNum, pageSize, userId);
    }
}
