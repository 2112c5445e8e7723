/*
 * Passes whitelist reads straight through to ServiceWhitelistRepository: one method returns a list
 * of strings, the other the full entity list that SdkService scans for a matching service name.
 */
package com.hs.platfromservice.service;

import com.hs.platfromservice.entity.ServiceWhitelistEntity;
import com.hs.platfromservice.repository.ServiceWhitelistRepository;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class ServiceWhitelistService {

    @Resource
    private ServiceWhitelistRepository serviceWhitelistRepository;

    public List<String> getWhitelist() {
        return serviceWhitelistRepository.getWhitelist();
    }

    public List<ServiceWhitelistEntity> getWhitelistAll() {
        return serviceWhitelistRepository.getWhitelistAll();
    }
}
