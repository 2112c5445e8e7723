/*
 * Spring scheduled jobs that take queued work and feed the queues. publish and publishSdk each
 * take at most one item per run. With fixedDelay 5000, each next run starts five seconds after the
 * previous one finishes, so each queue is handled by one build at a time. The cron jobs queue a
 * master-branch SDK build for every whitelisted service at 12:00 and 18:00, and a project build at
 * 13:00 and 19:00, using the server's time zone.
 */
package com.hs.platfromservice.service;

import com.hs.platfromservice.entity.GitProjectListEntity;
import com.hs.platfromservice.entity.NexusProjectEntity;
import com.hs.platfromservice.repository.ServiceWhitelistRepository;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

@Configuration
@EnableScheduling
public class PublishSchedulerService {

    private static final Logger log = LoggerFactory.getLogger(PublishSchedulerService.class);

    @Autowired
    private BuildService buildService;

    @Autowired
    private BlockingQueueService blockingQueueService;

    @Autowired
    private SdkBlockingQueueService sdkBlockingQueueService;

    @Autowired
    private SdkService sdkService;

    @Resource
    private ServiceWhitelistRepository serviceWhitelistRepository;

    /*
     * 项目打包发布
     */
    @Scheduled(initialDelay = 1000, fixedDelay = 5000)
    public void publish() {
        // A null poll means nothing is waiting, and this run ends without building.
        GitProjectListEntity currentProject = blockingQueueService.pollProject();
        if (currentProject == null) {
            return;
        }
        buildService.buildProject(currentProject);
    }

    /*
     * 项目sdk打包发布
     */
    @Scheduled(initialDelay = 2000, fixedDelay = 5000)
    public void publishSdk() {
        NexusProjectEntity currentSdk = sdkBlockingQueueService.pollProject();
        if (currentSdk == null) {
            return;
        }
        // The SDK build receives only the branch, the project path and the user id from the queued
        // entity.
        sdkService.SdkBuild(currentSdk.getBranch(), currentSdk.getPath_with_namespace(), currentSdk.getUserId());
    }

    /*
     * 定时打包白名单内所有sdk
     */
    @Scheduled(cron = "0 0 12,18 * * ?")
    public void publishAllMasterSdk() {
        log.info("Start to build all master proto SDK");
        List<String> serviceList = serviceWhitelistRepository.getWhitelist();
        // A null or empty whitelist logs an error and queues nothing.
        if (serviceList == null || serviceList.isEmpty()) {
            log.error("publishAllMasterSdk: fail to build all master proto SDK, invalid service list");
            return;
        }

        for (String service : serviceList) {
            // Null or empty names are skipped; any other string is queued as a project path.
            if (!StringUtils.isEmpty(service)) {
                NexusProjectEntity entity = new NexusProjectEntity();
                // Every automatic entry gets the same id 123456 and the user id auto-loadbuild,
                // whatever the service.
                entity.setId(123456);
                entity.setDescription(service);
                entity.setPath_with_namespace(service);
                entity.setBranch("master");
                entity.setUserId("auto-loadbuild");
                sdkBlockingQueueService.addProject(entity);
            }
        }
    }

    /*
     * 定时打包白名单内所有doc文档
     */
    @Scheduled(cron = "0 0 13,19 * * ?")
    public void publishAllMasterDoc() {
        log.info("Start to build all master doc");
        List<String> serviceList = serviceWhitelistRepository.getWhitelist();
        if (serviceList == null || serviceList.isEmpty()) {
            log.error("publishAllMasterSdk: fail to build all master proto SDK, invalid service list");
            return;
        }

        for (String service : serviceList) {
            if (!StringUtils.isEmpty(service)) {
                GitProjectListEntity entity = new GitProjectListEntity();
                entity.setId(123456);
                entity.setDescription(service);
                entity.setPath_with_namespace(service);
                entity.setBranch("master");
                entity.setUserId("auto-loadbuild");
                // The update date is the current time in Date.toString's default text format.
                entity.setUpdateDate(new Date().toString());
                blockingQueueService.addProject(entity);
            }
        }
    }
}
