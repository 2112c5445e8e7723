/*
 * Builds the documentation of one git project for the master or release branch. It downloads and
 * unpacks the project archive, runs the build, moves the produced JSON into a per-branch,
 * per-service folder and writes a status file beside it, then fetches the IDL archive to turn
 * .proto files into HTML. Each failing step writes an error status and returns; the finally block
 * removes the unpacked tree and the archive and marks the build log finished. A fully successful
 * run ends with a build record written through DocBuildRepository.
 */
package com.hs.platfromservice.service;

import com.hs.platfromservice.config.ProjectConfig;
import com.hs.platfromservice.entity.GitProjectListEntity;
import com.hs.platfromservice.entity.ProjectLatestBuildEntity;
import com.hs.platfromservice.entity.enums.LogType;
import com.hs.platfromservice.repository.DocBuildRepository;
import com.hs.platfromservice.utils.BuildUtil;
import com.hs.platfromservice.utils.CommandUtil;
import com.hs.platfromservice.utils.DownLoadUtil;
import com.hs.platfromservice.utils.FileUtil;
import com.hs.platfromservice.utils.GZIPUtil;
import com.hs.platfromservice.utils.ProtoUtil;
import com.hs.platfromservice.utils.StatusUtil;

import java.io.File;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BuildService {

    private static final Logger log = LoggerFactory.getLogger(BuildService.class);

    private static final String SP = File.separator;

    @Autowired
    private ProjectConfig config;

    @Autowired
    private SdkService sdkService;

    @Autowired
    private DocBuildRepository docBuildRepository;


    /**
     * 构建项目文档
     */
    public void buildProject(GitProjectListEntity entity) {

        // Both paths start empty so the finally block can tell which cleanup steps have something
        // to remove.
        String gzPath = "";
        String projectPath = "";
        String branch = entity.getBranch();
        String serveName = entity.getPath_with_namespace();
        // The log file is resolved before the try block so that the finally block can always
        // append the finish marker to it.
        File logFile = FileUtil.getLogFile(serveName, branch, LogType.DOC);

        try {

            // Only master and release are built; any other branch returns before any download, but
            // the finally block still appends the finish marker.
            if (StringUtils.isEmpty(branch) || (!"master".equals(branch) && !"release".equals(branch))) {
                log.info("无效的分支：" + branch);
                return;
            }

            // git拉取代码
            String gitUrl = ProjectConfig.GIT_URL + serveName + ".git";

            // json文件地址
            String jsonPathName = ProjectConfig.DOC_JSON_PATH_NAME;

            log.info("clone git代码开始！git地址：" + gitUrl);
            String jsonSavePath = ProjectConfig.JSON_PATH + branch + SP + serveName;
            String jsonName = jsonPathName.substring(jsonPathName.lastIndexOf(SP) + 1);
            File jsonFile = new File(jsonSavePath + SP + jsonName);
            // The previous JSON is removed first, so a failed build leaves no old document for
            // DocumentJsonService to serve.
            if (jsonFile.isFile() && jsonFile.exists()) {
                log.info("删除json文件：" + jsonSavePath + SP + jsonName);
                jsonFile.delete();
            }

            boolean downLoadFlag = DownLoadUtil.getGitFile(gitUrl, branch, ProjectConfig.DOC_PATH);
            if (!downLoadFlag) {
                log.info("clone git代码失败！");
                // The status file name is appended directly to jsonSavePath with no separator;
                // DocumentJsonService builds the same path the same way to read it.
                FileUtil.mkFile(jsonSavePath + StatusUtil.STATUS_FILE_NAME, StatusUtil.STATUS_ERROR + ",clone git代码失败！");
                return;
            } else {
                log.info("clone git代码完成！");
            }

            // 解压tar.gz
            File f = new File(gitUrl);
            // The archive name comes from the last segment of the git URL without its extension,
            // so .../group/svc.git gives DOC_PATH + svc.tar.gz. decompress reads this path, and
            // the finally block deletes it.
            String gzPathName = f.getName().substring(0, f.getName().lastIndexOf("."));
            gzPath = ProjectConfig.DOC_PATH + gzPathName + ".tar.gz";
            log.info("解压 .tar.gz 开始！，地址：" + gzPath);
            Map<String, String> map = GZIPUtil.decompress(gzPath);
            String buildType = "";
            // The map may be null or empty; projectPath then stays empty and the next check stops
            // the build.
            if (map != null && !map.isEmpty()) {
                projectPath = map.get(GZIPUtil.MAP_KEY_ROOTPATH);
                buildType = map.get(GZIPUtil.MAP_KEY_BUILDTYPE);
            }
            if (StringUtils.isEmpty(projectPath)) {
                log.info("解压 .tar.gz 失败！");
                FileUtil.mkFile(jsonSavePath + StatusUtil.STATUS_FILE_NAME, StatusUtil.STATUS_ERROR + ",解压 .tar.gz 失败！");
                return;
            }
            log.info("解压 .tar.gz 完成！");

            // linux 系统，清除sdk jar包缓存
            if (!System.getProperties().get("os.name").toString().toUpperCase().contains("WINDOWS")) {
                log.info("linux系统，清除sdk jar包缓存 开始！");
                String rm = "rm -rf /root/.gradle/caches/modules-2/files-2.1/com.hs.protosdk.platfrom-service/";
                CommandUtil.executeCommand(rm, logFile);
                log.info("linux系统，清除sdk jar包缓存 完成！");
            }

            log.info("build project 开始！，地址：" + projectPath);
            // The build type read from the unpacked archive chooses how BuildUtil builds the
            // project.
            boolean buildFlag = BuildUtil.buildProject(new File(projectPath), buildType, logFile);
            if (!buildFlag) {
                log.info("build project 失败！");
                FileUtil.mkFile(jsonSavePath + StatusUtil.STATUS_FILE_NAME, StatusUtil.STATUS_ERROR + ",build project 失败！");
                return;
            }
            log.info("build project 完成！");

            //移动json
            log.info("移动json文件！ " + jsonPathName + "," + jsonSavePath + SP + jsonName);
            // jsonPathName is a fixed path from ProjectConfig, not one relative to projectPath, so
            // the build must have written the JSON there.
            if (!new File(jsonPathName).exists()) {
                log.info("json文件不存在！" + jsonPathName);
                FileUtil.mkFile(jsonSavePath + StatusUtil.STATUS_FILE_NAME, StatusUtil.STATUS_ERROR + ",json文件不存在！");
                return;
            }
            FileUtil.moveFile(jsonPathName, jsonSavePath + SP + jsonName);
            // The success status is written as soon as the JSON is in place; a later proto or HTML
            // failure writes an error status to the same file, while the moved JSON stays.
            FileUtil.mkFile(jsonSavePath + StatusUtil.STATUS_FILE_NAME, StatusUtil.STATUS_SUCCESS);


            log.info("获取proto、html 开始！");
            boolean gitProtoFlag = this.getGitProtoFile(serveName, branch, logFile);
            if (!gitProtoFlag) {
                log.info("获取idl、html 失败！");
                FileUtil.mkFile(jsonSavePath + StatusUtil.STATUS_FILE_NAME, StatusUtil.STATUS_ERROR + ",获取idl、html 失败！");
                return;
            }
            log.info("获取idl、html 完成！");

            // 写文档更新记录
            ProjectLatestBuildEntity buildLog = new ProjectLatestBuildEntity();
            buildLog.setBranch(branch);
            buildLog.setPathWithNamespace(serveName);
            buildLog.setUserId("loadbuild");
            buildLog.setUpdateDate(new Date());
            docBuildRepository.insertOrUpdate(buildLog);

        } catch (Exception e) {
            log.error("buildDoc 出现异常！", e);
        } finally {

            // 删除解压的project
            if (StringUtils.isNotEmpty(projectPath)) {
                File s = new File(projectPath);
                // The parent of projectPath is deleted, which removes the whole extraction folder
                // rather than only the project root.
                FileUtil.delFolder(s.getParent());
            }

            // 删除源码 tar.gz
            if (StringUtils.isNotEmpty(gzPath)) {
                FileUtil.delFile(gzPath);
            }

            FileUtil.appendFileContent(logFile, "============finish============");
        }
    }

    /**
     * 获取git proto文件
     */
    private boolean getGitProtoFile(String serveName, String branch, File logFile) {

        // An empty result means the IDL archive could not be fetched, which is the only case where
        // this method returns false.
        String projectPath = DownLoadUtil.getGitIdlFile(serveName, branch);
        if (StringUtils.isEmpty(projectPath)) {
            log.info("获取 .tar.gz 失败！");
            return false;
        }

        File protoFiles = new File(projectPath);
        String protoPath = "";
        if (protoFiles.exists() && protoFiles.isDirectory()) {
            File[] files = protoFiles.listFiles();
            if (files != null && files.length > 0) {
                // Only files directly in the folder are checked, not subfolders. Every .proto file
                // is converted to HTML, and protoPath becomes that same folder once at least one
                // is found.
                for (File file : files) {
                    if (file.isFile() && file.getName().endsWith(".proto")) {
                        ProtoUtil.proto2Html(file.getPath(), logFile);
                        protoPath = file.getParent();
                    }
                }
            }
        }
        log.info("解压 .tar.gz 完成！");

        // 移动proto 到指定目录
        String protoOutPath = ProjectConfig.PROTO_OUT_PATH + branch + SP + serveName;
        // The protos are moved only when at least one .proto file was found.
        if (!StringUtils.isEmpty(protoPath)) {
            FileUtil.moveFileByPath(protoPath, protoOutPath);
        }

        // 移动html 到指定目录
        String htmlOutPath = ProjectConfig.HTML_OUT_PATH + branch + SP + serveName;
        // Whatever HTML_OUT_TEMP_PATH holds is moved into the per-branch, per-service HTML folder,
        // and that source folder is not keyed by service.
        FileUtil.moveFileByPath(ProjectConfig.HTML_OUT_TEMP_PATH, htmlOutPath);

        // 清空idl目录
        String idlPath = ProjectConfig.DOC_PATH + "idl" + SP;
        // DOC_PATH/idl is emptied so the next run starts with no leftover IDL files.
        FileUtil.delAllFile(idlPath);

        // Returns true even when no .proto file was found.
        return true;
    }

}
