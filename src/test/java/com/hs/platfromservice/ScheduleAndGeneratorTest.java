package com.hs.platfromservice;

import com.hs.platfromservice.entity.ProjectRequestEntity;
import com.hs.platfromservice.service.BlockingQueueService;
import com.hs.platfromservice.service.ProjectStructureGeneratorService;
import com.hs.platfromservice.service.PublishSchedulerService;
import com.hs.platfromservice.service.SdkBlockingQueueService;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;

class ScheduleAndGeneratorTest extends JobTestBase {

    @Autowired
    private PublishSchedulerService scheduler;
    @Autowired
    private BlockingQueueService docQueue;
    @Autowired
    private SdkBlockingQueueService sdkQueue;
    @Autowired
    private ProjectStructureGeneratorService generator;

    @Test
    void scheduledRebuildsQueueEveryWhitelistedServiceOnMaster() throws Exception {
        scheduler.publishAllMasterSdk();
        scheduler.publishAllMasterDoc();
        assertThat(sdkQueue.pollProject()).isNull();
        assertThat(docQueue.pollProject()).isNull();

        whitelist("platfrom-service/cron-a", "platfrom-service/cron-b");
        scheduler.publishAllMasterSdk();
        scheduler.publishAllMasterDoc();
        for (String service : new String[]{"platfrom-service/cron-a", "platfrom-service/cron-b"}) {
            awaitLog(service, "master", "sdk");
            awaitLog(service, "master", "doc");
        }
    }

    @Test
    void generatesAStarterProjectOnTheLatestMasterSdk() throws Exception {
        jdbc.update("INSERT INTO sdk_build (branch, service_name, version) VALUES ('master', 'platfrom-service/user-tag-service', '1.2.0')");
        ProjectRequestEntity request = new ProjectRequestEntity();
        request.setGroupId("com.hs.generator");
        request.setArtifactId("Pinard");
        request.setVersion("0.0.1");
        request.setDescription("Test Project");
        request.setSdk("platfrom-service/user-tag-service");
        File root = generator.generateProjectStructure(request);
        assertThat(new File(root, "build.gradle")).content()
                .contains("com.hs.protosdk.platfrom-service:user-tag-service-api:1.2.0-SNAPSHOT", "version = '0.0.1'");
        assertThat(new File(root, "src/main/java/com/hs/generator/Application.java")).content()
                .startsWith("package com.hs.generator;");
        assertThat(new File(root, "gradle/wrapper/gradle-wrapper.jar")).isFile();
    }
}
