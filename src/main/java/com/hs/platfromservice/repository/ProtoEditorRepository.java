/*
 * MyBatis mapper for proto editor log records, covering a paged list, a total count, lookup by
 * file path and branch, and inserts. AuditLogService pairs the page query with the count to build
 * one page of results.
 */
package com.hs.platfromservice.repository;

import com.hs.platfromservice.entity.ProtoEditorEntity;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ProtoEditorRepository {
    /**
     * 查询log列表
     */
    List<ProtoEditorEntity> getProtoEditorList(@Param("offset") Integer offset, @Param("pageSize") Integer pageSize);

    /**
     * 根据filePath和分支查找记录
     */
    ProtoEditorEntity getProtoEditorByFilePath(@Param("filePath") String filePath, @Param("branch") String branch);

    /**
     * 插入log
     */
    int insertProtoEditor(ProtoEditorEntity entity);

    /**
     * 查询log总数
     */
    Integer getProtoEditorListCount();
}
