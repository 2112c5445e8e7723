/*
 * Mapper for the service whitelist: one method returns only the whitelisted names as strings, the
 * other returns the full entities.
 */
package com.hs.platfromservice.repository;

import com.hs.platfromservice.entity.ServiceWhitelistEntity;

import java.util.List;

public interface ServiceWhitelistRepository {

    /**
     * 获取加白service
     */
    List<String> getWhitelist();

    /**
     * 获取加白service
     */
    List<ServiceWhitelistEntity> getWhitelistAll();
}
