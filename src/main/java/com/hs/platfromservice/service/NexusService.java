/*
 * Builds shell commands that upload, delete and look up jar artifacts in a Nexus repository and
 * runs them through CommandUtil, which writes their output to a log file the caller supplies. At
 * startup a temporary curl config file is written with the Nexus user and password, and every curl
 * command reads it through -K, so writeCurlUserFile must have run before any other method is used.
 * uploadJar sends master builds to the release repository with curl and release builds to the
 * snapshot repository with Maven, and getSnapshotsJarName reads the JSON listing of a snapshot
 * version folder and picks the newest jar.
 */
package com.hs.platfromservice.service;

import com.alibaba.fastjson.JSONObject;
import com.hs.platfromservice.config.ProjectConfig;
import com.hs.platfromservice.entity.NexusUploadEntity;
import com.hs.platfromservice.entity.SnapshotsEntity;
import com.hs.platfromservice.utils.CommandUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NexusService {

    private static final Logger log = LoggerFactory.getLogger(NexusService.class);

    @Autowired
    private ProjectConfig config;

    /**
     * Path segment appended to a repository base URL before the jar name; the release and snapshot
     * constants hold the same value.
     */
    private static final String releasesJarUrl = "/com/hs/protosdk/platfrom-service/";
    private static final String snapshotsJarUrl = "/com/hs/protosdk/platfrom-service/";

    // curl reads the Nexus user from this owner-only file (-K), so the password stays out of the
    // process list and the build log
    private File curlUserFile;

    /**
     * Spring calls this once after injection, before the bean serves any request. deleteOnExit
     * removes the file when the JVM exits normally.
     */
    @PostConstruct
    public void writeCurlUserFile() throws IOException {
        curlUserFile = Files.createTempFile("nexus-", ".curlrc").toFile();
        curlUserFile.deleteOnExit();
        // Backslashes are doubled before quotes are escaped so that curl's quoted config syntax
        // reads the value back unchanged; if the order were reversed, the backslash added before
        // each quote would be doubled as well. For example, a password of a"b is written as a\"b.
        String user = (config.getNexusUser() + ":" + config.getNexusPassword()).replace("\\", "\\\\").replace("\"", "\\\"");
        Files.write(curlUserFile.toPath(), ("user = \"" + user + "\"\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns false without running anything when any of the four entity fields is null or empty,
     * or when the branch is neither master nor release; otherwise returns the result of the
     * command.
     */
    public boolean uploadJar(NexusUploadEntity jar, String branch, File logFile) {

        String gitProject = jar.getGitProject();
        String jarName = jar.getJarName();
        String version = jar.getVersion();
        String jarFullPath = jar.getJarFullPath();

        if (StringUtils.isEmpty(gitProject) || StringUtils.isEmpty(jarName) || StringUtils.isEmpty(version) || StringUtils.isEmpty(jarFullPath)) {
            log.error("uploadJar to nexus： invalid parameter!");
            return false;
        }

        // A project path such as group/sub becomes group.sub, so the artifact groupId is
        // com.hs.protosdk.group.sub.
        String nexusGroupId = gitProject.replace("/", ".");
        String uploadCommand;
        // master publishes a fixed release version by posting a multipart form to the release URL,
        // with -F hasPom=false and -F p=jar describing the single jar file.
        if ("master".equals(branch)) {
            uploadCommand = new StringBuilder()
                    .append(" curl -v -F r=releases ") // Repository Id
                    .append(" -F hasPom=false")
                    .append(" -F e=jar")
                    .append(" -F g=com.hs.protosdk.").append(nexusGroupId)   // groupId
                    .append(" -F a=").append(jarName)   // artifactId
                    .append(" -F v=").append(version)   // version
                    .append(" -F p=jar")
                    .append(" -F file=@").append(jarFullPath)
                    .append(" -K ").append(curlUserFile.getPath())
                    .append(" ").append(config.getNexusReleaseUrl()).toString();
        } else if ("release".equals(branch)){
            // release publishes through Maven's deploy:deploy-file with -SNAPSHOT appended, so
            // version 1.2.0 is deployed as 1.2.0-SNAPSHOT. Maven finds the credentials by matching
            // repositoryId to a server entry in its settings, not in the curl file.
            uploadCommand = new StringBuilder()
                    .append("mvn deploy:deploy-file ")
                    .append(" -DgroupId=com.hs.protosdk.").append(nexusGroupId)
                    .append(" -DartifactId=").append(jarName)
                    .append(" -Dversion=").append(version).append("-SNAPSHOT")
                    .append(" -Dpackaging=jar")
                    .append(" -Dfile=").append(jarFullPath)
                    .append(" -Durl=").append(config.getNexusSnapshotUrl())
                    .append(" -DrepositoryId=").append(config.getNexusRepositoryId())
                    .toString();
        } else {
            log.error("uploadJar to nexus： invalid branch parameter!");
            return false;
        }
        return CommandUtil.executeCommand(uploadCommand, logFile);
    }

    /**
     * Deletes the whole version folder under the release URL, for example base +
     * /com/hs/protosdk/platfrom-service/foo/1.0.0/, and returns the command's success flag.
     */
    public boolean deleteJar(String jarName, String version, File logFile) {
        String deleteCommand = new StringBuilder()
                .append("curl --request DELETE ")
                .append("-K ").append(curlUserFile.getPath())
                .append(" ").append(config.getNexusReleaseUrl()).append(releasesJarUrl)
                .append(jarName).append("/").append(version)
                .append("/").toString();
        return CommandUtil.executeCommand(deleteCommand, logFile);
    }

    /**
     * Returns an empty string when the listing is empty, when any step of parsing fails, or when
     * no entry ends with jar; otherwise returns the name of the jar entry with the latest
     * lastModified.
     */
    public String getSnapshotsJarName(String jarName, String version, File logFile) {
        String getCommand = new StringBuilder()
                .append("curl --request GET ")
                .append("-K ").append(curlUserFile.getPath())
                .append(" -H \"Accept: application/json\" ")
                .append(config.getNexusSnapshotUrl()).append(snapshotsJarUrl)
                .append(jarName).append("/").append(version)
                .append("-SNAPSHOT/").toString();
        String result = CommandUtil.executeCommandResult(getCommand, logFile);
        if (StringUtils.isEmpty(result)) {
            return "";
        } else {
            try {
                JSONObject json = JSONObject.parseObject(result);
                // The response must carry a data array whose elements map to SnapshotsEntity with
                // text and lastModified fields.
                List<SnapshotsEntity> list = JSONObject.parseArray(json.getString("data"), SnapshotsEntity.class);
                long maxDate = 0;
                String resultJarName = "";
                for (SnapshotsEntity sn : list) {
                    if (sn.getText().endsWith("jar")) {
                        log.info("snapshots jar列表：" + sn.getText() + ",时间：" + sn.getLastModified());
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // lastModified must match yyyy-MM-dd HH:mm:ss. A parse failure on any jar
                        // entry reaches the catch block, so the method returns an empty string
                        // rather than a partial result.
                        long d = sdf.parse(sn.getLastModified()).getTime();
                        // The strict comparison keeps the first entry when timestamps tie. For
                        // example, with a.jar at 10:00, b.jar at 11:00 and a.pom, the method
                        // returns b.jar.
                        if (d > maxDate) {
                            maxDate = d;
                            resultJarName = sn.getText();
                        }
                    }
                }
                return resultJarName;
            } catch (Exception e) {
                log.error("获取snapshots jar文件名失败！", e);
                return "";
            }
        }
    }

}
