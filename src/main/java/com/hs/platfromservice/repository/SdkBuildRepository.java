/*
 * MyBatis mapper for SDK build records keyed by branch and service name, and optionally by
 * version. Parameters are bound by their @Param names, so a renamed name must also be changed in
 * the mapped statements.
 */
package com.hs.platfromservice.repository;

import com.hs.platfromservice.entity.SdkBuildEntity;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface SdkBuildRepository {

    List<SdkBuildEntity> getSdkBuildList(@Param("branch") String branch, @Param("serviceName") String serviceName);

    String getMaxVersionByServiceName(@Param("branch") String branch, @Param("serviceName") String serviceName);

    List<SdkBuildEntity> getSdkBuildByServiceName(@Param("branch") String branch, @Param("serviceName") String serviceName);

    /**
     * Single-row lookup: if several rows match the branch, service and version, MyBatis throws
     * rather than picking one.
     */
    SdkBuildEntity getSdkBuildByServiceNameAndVersion(@Param("branch") String branch, @Param("serviceName") String serviceName, @Param("version") String version);

    int insertSdkBuild(SdkBuildEntity sdkBuild);

    int updateSdkBuild(SdkBuildEntity sdkBuild);
}
