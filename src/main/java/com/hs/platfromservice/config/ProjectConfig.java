/*
 * Binds deployment settings (SSO, GitLab, doc and proto output paths, generated-project temp
 * paths, the protobuf jar, the DingTalk server and the Nexus credentials and URLs) from Spring
 * properties into instance fields, then copies them into public static fields once the bean is
 * built, so code without injection can read them. The Lombok getters serve injected users such as
 * GitlabConfig, and the statics serve everyone else. The copy happens once, in init, which then
 * logs the result with the token and password masked.
 */
package com.hs.platfromservice.config;

import javax.annotation.PostConstruct;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@Data
public class ProjectConfig {
    private static final Logger log = LoggerFactory.getLogger(ProjectConfig.class);

    /**
     * None of these placeholders has a default, so startup fails if any key is absent from the
     * configuration.
     */
    @Value("${ssoUrl}")
    private String ssoUrl;
    @Value("${git.projectList}")
    private String gitProjectListUrl;
    @Value("${git.url}")
    private String gitUrl;
    @Value("${git.privateToken}")
    private String gitPrivateToken;
    @Value("${protocGenDocPath}")
    private String protocGenDocPath;
    @Value("${docPath}")
    private String docPath;
    @Value("${htmlOutTempPath}")
    private String htmlOutTempPath;
    @Value("${htmlOutPath}")
    private String htmlOutPath;
    @Value("${protoOutTempPath}")
    private String protoOutTempPath;
    @Value("${protoOutPath}")
    private String protoOutPath;
    @Value("${docJsonPathName}")
    private String docJsonPathName;
    @Value("${jsonPath}")
    private String jsonPath;
    @Value("${genProjectTempPath}")
    private String genProjectTempPath;
    @Value("${classTempPath}")
    private String classTempPath;
    @Value("${genProjectZipTempPath}")
    private String genProjectZipTempPath;
    @Value("${protobufJarPathName}")
    private String protobufJarPathName;
    @Value("${dingtalkServerIp}")
    private String dingtalkServerIp;
    /**
     * Spring converts the property text to an int here, so a non-numeric value also stops the
     * context from starting.
     */
    @Value("${dingtalkServerPort}")
    private int dingtalkServerPort;
    @Value("${nexus.user}")
    private String nexusUser;
    @Value("${nexus.password}")
    private String nexusPassword;
    @Value("${nexus.repository.id}")
    private String nexusRepositoryId;
    @Value("${nexus.url.release}")
    private String nexusReleaseUrl;
    @Value("${nexus.url.snapshot}")
    private String nexusSnapshotUrl;

    /**
     * These are static mirrors of the fields above. They hold null (and 0 for the port) until init
     * runs, so static readers must not run before this bean has been created.
     */
    public static String SSO_URL;
    public static String GIT_PROJECT_LIST_URL;
    public static String GIT_URL;
    public static String GIT_PRIVATE_TOKEN;
    public static String PROTOC_GEN_DOC_PATH;
    public static String DOC_PATH;
    public static String HTML_OUT_TEMP_PATH;
    public static String HTML_OUT_PATH;
    public static String PROTO_OUT_TEMP_PATH;
    public static String PROTO_OUT_PATH;
    public static String DOC_JSON_PATH_NAME;
    public static String JSON_PATH;
    public static String GEN_PROJECT_TEMP_PATH;
    public static String CLASS_TEMP_PATH;
    public static String GEN_PROJECT_ZIP_TEMP_PATH;
    public static String PROTOBUF_JAR_PATH_NAME;
    public static String DINGTALK_SERVER_IP;
    public static int DINGTALK_SERVER_PORT;
    public static String NEXUS_USER;
    public static String NEXUS_PASSWORD;
    public static String NEXUS_REPOSITORY_ID;
    public static String NEXUS_RELEASE_URL;
    public static String NEXUS_SNAPSHOT_URL;

    /**
     * Runs after property injection, which is why the instance fields are already filled here. The
     * setters Lombok generates change only the instance fields later, so the statics keep the
     * values seen at this moment.
     */
    @PostConstruct
    public void init() {
        SSO_URL = ssoUrl;
        GIT_PROJECT_LIST_URL = gitProjectListUrl;
        GIT_URL = gitUrl;
        GIT_PRIVATE_TOKEN = gitPrivateToken;
        PROTOC_GEN_DOC_PATH = protocGenDocPath;
        DOC_PATH = docPath;
        HTML_OUT_TEMP_PATH = htmlOutTempPath;
        HTML_OUT_PATH = htmlOutPath;
        PROTO_OUT_TEMP_PATH = protoOutTempPath;
        PROTO_OUT_PATH = protoOutPath;
        DOC_JSON_PATH_NAME = docJsonPathName;
        JSON_PATH = jsonPath;
        GEN_PROJECT_TEMP_PATH = genProjectTempPath;
        CLASS_TEMP_PATH = classTempPath;
        GEN_PROJECT_ZIP_TEMP_PATH = genProjectZipTempPath;
        PROTOBUF_JAR_PATH_NAME = protobufJarPathName;
        DINGTALK_SERVER_IP = dingtalkServerIp;
        DINGTALK_SERVER_PORT = dingtalkServerPort;
        NEXUS_USER = nexusUser;
        NEXUS_PASSWORD = nexusPassword;
        NEXUS_REPOSITORY_ID = nexusRepositoryId;
        NEXUS_RELEASE_URL = nexusReleaseUrl;
        NEXUS_SNAPSHOT_URL = nexusSnapshotUrl;
        // Logged after the last assignment because toString reads the statics, not the instance
        // fields.
        log.info(this.toString());
    }

    /**
     * Takes the place of the toString Lombok would generate. It reads the static copies, so before
     * init every entry prints null and the port prints 0. The token and password print null when
     * unset and a fixed mask otherwise, showing that a value is present without revealing it.
     */
    @Override
    public String toString() {
        // secrets are masked since this text is logged
        return "\nSSO_URL=" + SSO_URL +
                "\nGIT_PROJECT_LIST_URL=" + GIT_PROJECT_LIST_URL +
                "\nGIT_URL=" + GIT_URL +
                "\nGIT_PRIVATE_TOKEN=" + (GIT_PRIVATE_TOKEN == null ? null : "******") +
                "\nPROTOC_GEN_DOC_PATH=" + PROTOC_GEN_DOC_PATH +
                "\nDOC_PATH=" + DOC_PATH +
                "\nHTML_OUT_TEMP_PATH=" + HTML_OUT_TEMP_PATH +
                "\nHTML_OUT_PATH=" + HTML_OUT_PATH +
                "\nPROTO_OUT_TEMP_PATH=" + PROTO_OUT_TEMP_PATH +
                "\nPROTO_OUT_PATH=" + PROTO_OUT_PATH +
                "\nDOC_JSON_PATH_NAME=" + DOC_JSON_PATH_NAME +
                "\nJSON_PATH=" + JSON_PATH +
                "\nGEN_PROJECT_TEMP_PATH=" + GEN_PROJECT_TEMP_PATH +
                "\nCLASS_TEMP_PATH=" + CLASS_TEMP_PATH +
                "\nGEN_PROJECT_ZIP_TEMP_PATH=" + GEN_PROJECT_ZIP_TEMP_PATH +
                "\nPROTOBUF_JAR_PATH_NAME=" + PROTOBUF_JAR_PATH_NAME +
                "\nDINGTALK_SERVER_IP=" + DINGTALK_SERVER_IP +
                "\nDINGTALK_SERVER_PORT=" + DINGTALK_SERVER_PORT +
                "\nNEXUS_USER=" + NEXUS_USER +
                "\nNEXUS_PASSWORD=" + (NEXUS_PASSWORD == null ? null : "******") +
                "\nNEXUS_REPOSITORY_ID=" + NEXUS_REPOSITORY_ID +
                "\nNEXUS_RELEASE_URL=" + NEXUS_RELEASE_URL +
                "\nNEXUS_SNAPSHOT_URL=" + NEXUS_SNAPSHOT_URL;
    }
}
