/*
 * Mapper that fetches the test IP whitelist entry for one IP address, returning a single entity
 * per lookup.
 */
package com.hs.platfromservice.repository;

import com.hs.platfromservice.entity.TestIpWhitelistEntity;

import org.apache.ibatis.annotations.Param;

public interface TestIpWhitelistRepository {
    /**
     * 获取IP
     */
    TestIpWhitelistEntity getTestIpWhitelistByIp(@Param("ip") String ip);
}
