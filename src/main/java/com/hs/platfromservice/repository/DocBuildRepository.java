/*
 * MyBatis mapper for the latest documentation build records of a project, looked up by branch and
 * project path with namespace.
 */
package com.hs.platfromservice.repository;

import com.hs.platfromservice.entity.ProjectLatestBuildEntity;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface DocBuildRepository {

    List<ProjectLatestBuildEntity> getDocBuildByServiceName(@Param("branch") String branch, @Param("pathWithNamespace") String pathWithNamespace);

    int insertOrUpdate(ProjectLatestBuildEntity docBuild);
}
