/*
 * Builds a Java SDK jar from a git IDL project and publishes it to Nexus. SdkBuild downloads the
 * project, compiles its .proto files to Java and then to classes, and checks the version file
 * against the highest recorded version. It then packs the classes into a jar with createJar,
 * uploads it through NexusService, and records the resulting URL in the sdk build table for
 * matching whitelist entries. A per-build log file collects output from every step. The temporary
 * download directory is removed when the build ends.
 */
package com.hs.platfromservice.service;

import com.hs.platfromservice.config.ProjectConfig;
import com.hs.platfromservice.entity.NexusUploadEntity;
import com.hs.platfromservice.entity.SdkBuildEntity;
import com.hs.platfromservice.entity.ServiceWhitelistEntity;
import com.hs.platfromservice.entity.enums.LogType;
import com.hs.platfromservice.repository.SdkBuildRepository;
import com.hs.platfromservice.utils.ClassUtils;
import com.hs.platfromservice.utils.DownLoadUtil;
import com.hs.platfromservice.utils.FileUtil;
import com.hs.platfromservice.utils.JsonResult;
import com.hs.platfromservice.utils.ProtoUtil;
import com.hs.platfromservice.utils.StatusUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

@Service
@DependsOn("projectConfig") // the URL prefixes below read ProjectConfig's statics, set by its init()
public class SdkService {
    private static final Logger log = LoggerFactory.getLogger(SdkService.class);
    private static final String NEXUS_RELEASES_URL_PREFIX = ProjectConfig.NEXUS_RELEASE_URL + "/com/hs/protosdk/";
    private static final String NEXUS_SNAPSHOTS_URL_PREFIX = ProjectConfig.NEXUS_SNAPSHOT_URL + "/com/hs/protosdk/";

    @Autowired
    private NexusService nexusService;
    @Autowired
    private SdkBuildRepository sdkBuildDao;
    @Autowired
    private ServiceWhitelistService serviceWhitelistService;
    @Autowired
    private LogService logService;

    /**
     * get list of sdkbuild by branch, optionally filtered by serviceName
     *
     * @param serviceName optional
     * @param branch      must
     */
    public JsonResult getSdkBuildList(String branch, String serviceName) {
        List<SdkBuildEntity> list = sdkBuildDao.getSdkBuildList(branch, serviceName);
        return new JsonResult(list);
    }

    /**
     * get list of sdkbuild by branch and serviceName
     * @param branch must be
     * @param serviceName must be
     * @return list of sdkbuild
     */
    public List<SdkBuildEntity> getSdkBuildByServiceName(String branch, String serviceName) {
        return sdkBuildDao.getSdkBuildByServiceName(branch, serviceName);
    }

    /**
     * 接口方法，接口gituri和分支号，打包idl，idl版本号验证等
     *
     * @param branch     分支号必须master/release
     * @param serveName  idl的gituri
     * @param userId     调用接口的userid
     * @return JsonResult(NEXUS jar url)
     */
    public JsonResult SdkBuild(String branch, String serveName, String userId) {

        // Only the exact strings "master" and "release" get past here. Any other branch, including
        // a blank one, falls through to the invalid-branch error at the end.
        if (!StringUtils.isBlank(branch)) {
            if ("master".equals(branch) || "release".equals(branch)) {

                String sp = File.separator;
                String protoPath = "";
                String version = "";
                // The same log file is passed to the proto, compile, jar and Nexus steps. The
                // finally block appends the finish marker to it.
                File logFile = FileUtil.getLogFile(serveName,branch, LogType.SDK);
                try{
                    // An empty path returns an error before any temp folders exist. The finally
                    // block still runs but skips deletion because protoPath is empty.
                    protoPath = DownLoadUtil.getGitIdlFile(serveName,branch);
                    if(StringUtils.isEmpty(protoPath)){
                        log.info("获取 .tar.gz 失败！");
                        return new JsonResult(StatusUtil.ERROR, "获取 .tar.gz 失败！");
                    }

                    // Both work folders sit inside the downloaded directory, so the cleanup in
                    // finally removes them together with it.
                    String javaPath = protoPath + sp + "javaTemp";
                    String classPath = protoPath + sp + "classTemp";
                    FileUtil.mkFolder(javaPath);
                    FileUtil.mkFolder(classPath);

                    boolean protoFlag = false;

                    File protoPathFile = new File(protoPath);
                    if(protoPathFile.exists() && protoPathFile.isDirectory()){
                        File[] files = protoPathFile.listFiles();
                        // protoFlag turns true once at least one .proto file has been handed to
                        // the compiler, whatever that call's outcome. Compile output is judged
                        // later by whether classTemp has any entries.
                        for(File file:files){
                            if(file.getName().endsWith(".proto")){
                                log.info("编译proto文件：" + file.getPath());
                                ProtoUtil.proto2java(javaPath, file.getPath(),logFile);
                                protoFlag = true;
                            }
                            // 获取idl项目的版本号
                            if(file.getName().endsWith(".version")){
                                // The text before the last dot becomes the version, e.g.
                                // "1.0.2.version" gives "1.0.2". If several .version files exist,
                                // the last one in listing order wins.
                                version = file.getName().substring(0,file.getName().lastIndexOf("."));
                            }
                        }
                    }
                    // 若idl缺少.version文件，报错返回
                    if(StringUtils.isBlank(version)){
                        log.info("idl 项目缺少 .version 文件！branch:" + branch
                                + "serveName:" + serveName);
                        return new JsonResult(StatusUtil.ERROR, "idl 项目缺少 x.x.x.version 文件！");
                    }
                    if(!protoFlag){
                        log.info("编译proto文件失败！");
                        return new JsonResult(StatusUtil.ERROR,"编译proto文件失败！");
                    }
                    if(!verifySdkBuild(branch,serveName,version)){
                        log.info("版本号不符合规格！branch:" + branch
                                + "serveName:" + serveName + ",version：" + version);
                        return new JsonResult(StatusUtil.ERROR, "版本号不符合规格！");
                    }

                    //编译class
                    ClassUtils.compileJava2Class(javaPath, classPath,logFile);
                    if(new File(classPath).list().length<1){
                        log.info("编译class文件失败！");
                        return new JsonResult(StatusUtil.ERROR,"编译class文件失败！");
                    }

                    //压缩jar包
                    //获得项目的serviceName（gitUrl的最后一部分）
                    String jarPath = serveName.substring(serveName.lastIndexOf("/")+1)+"-api";
                    String jarName = jarPath+"-"+version+".jar";
                    String jarPathName = classPath + sp + jarName;
                    //如果已经压缩过jar包 先删除jar包
                    File jarFile = new File(jarPathName);
                    if(jarFile.exists() && jarFile.isFile()){
                        jarFile.delete();
                    }
                    //执行压缩
                    boolean jarFlag = createJar(new File(classPath), jarFile, logFile);

                    if(!jarFlag){
                        log.info("压缩jar包失败！");
                        return new JsonResult(StatusUtil.ERROR,"压缩jar包失败！");
                    }
                    // Text before the first "/". A serveName with no "/" makes substring throw,
                    // which the catch below turns into the generic error, before anything is
                    // deleted from Nexus.
                    String gitProject = serveName.substring(0, serveName.indexOf("/"));
                    //master分支先删除 Nexus 上已有的jar包，失败时继续上传
                    if("master".equals(branch)){
                        boolean delFlag = nexusService.deleteJar(jarPath, version,logFile);
                        if(!delFlag){
                            log.info("删除 Nexus 远程服务器包失败！");
                        }
                    }
                    //上传jar包到nexus服务器
                    NexusUploadEntity entity = new NexusUploadEntity();
                    // The upload entity carries the git group, the jar base name without version,
                    // the version and the local path of the built jar.
                    entity.setGitProject(gitProject);
                    entity.setJarName(jarPath);
                    entity.setVersion(version);
                    entity.setJarFullPath(jarPathName);
                    boolean uploadJarFlag = nexusService.uploadJar(entity, branch,logFile);
                    if(!uploadJarFlag){
                        log.info("上传jar包失败！");
                        return new JsonResult(StatusUtil.ERROR,"上传jar包失败！");
                    }
                    //nexus地址
                    String nexusUrl;
                    if("master".equals(branch)){
                        // For serveName "group/svc" and version "1.0.2", this gives the release
                        // prefix followed by "group/svc-api/1.0.2/svc-api-1.0.2.jar".
                        nexusUrl = NEXUS_RELEASES_URL_PREFIX + serveName + "-api/" + version + "/" + jarName;
                    }else{
                        //通过获取log判断buildsdk项目是否成功
                        JsonResult logResult = logService.getLogFile(serveName,branch,LogType.SDK.getType());
                        // The non-master branch reads the SDK log back through LogService and
                        // needs "BUILD SUCCESS" somewhere in its payload before a snapshot URL is
                        // built.
                        if(!logResult.getPayload().toString().contains("BUILD SUCCESS")){
                            log.info("BUILD SDK 失败！");
                            return new JsonResult(StatusUtil.ERROR,"BUILD SDK 失败！");
                        }
                        // Maven stores a snapshot under a timestamped name; Nexus lists the newest one
                        nexusUrl = NEXUS_SNAPSHOTS_URL_PREFIX + serveName + "-api/" + version + "-SNAPSHOT/"
                                + nexusService.getSnapshotsJarName(jarPath, version, logFile);
                    }
                    // 更新数据库
                    List<ServiceWhitelistEntity> whiteListEntity = serviceWhitelistService.getWhitelistAll();
                    if(whiteListEntity == null || whiteListEntity.isEmpty()){
                        log.error("/SdkBuild: failed to get project list from DB!");
                        return new JsonResult(StatusUtil.ERROR,"获取白名单列表失败！");
                    }
                    for(ServiceWhitelistEntity temp:whiteListEntity){
                        // Only whitelist rows whose service name equals serveName exactly are
                        // written. If none match, no row is stored but the URL is still returned.
                        if(serveName.equals(temp.getServiceName())){
                            // Rows are keyed by branch, service name and version. Rebuilding the
                            // same version updates the URL, description and updater instead of
                            // adding a row.
                            SdkBuildEntity sdkBuild = sdkBuildDao.getSdkBuildByServiceNameAndVersion(branch,temp.getServiceName(),version);
                            if(sdkBuild==null){
                                SdkBuildEntity sdkBuildNew = new SdkBuildEntity();
                                sdkBuildNew.setBranch(branch);
                                sdkBuildNew.setServiceName(serveName);
                                sdkBuildNew.setNexusUrl(nexusUrl);
                                sdkBuildNew.setVersion(version);
                                sdkBuildNew.setDescription(temp.getDescription());
                                sdkBuildNew.setCreater(userId);
                                sdkBuildNew.setCreateDate(new Date());
                                sdkBuildNew.setUpdater(userId);
                                sdkBuildNew.setUpdateDate(new Date());
                                sdkBuildDao.insertSdkBuild(sdkBuildNew);
                            }else{
                                sdkBuild.setNexusUrl(nexusUrl);
                                sdkBuild.setDescription(temp.getDescription());
                                sdkBuild.setUpdater(userId);
                                sdkBuild.setUpdateDate(new Date());
                                sdkBuildDao.updateSdkBuild(sdkBuild);
                            }
                        }
                    }
                    return new JsonResult(nexusUrl);
                }catch (Exception e){
                    log.error("buildSDK 出现异常！",e);
                    return new JsonResult(StatusUtil.ERROR, "buildSDK 出现异常！");
                }finally {
                    // finally runs on every return path. Deleting the parent of protoPath removes
                    // the whole download, including javaTemp, classTemp and the jar.
                    if(!StringUtils.isEmpty(protoPath)){
                        FileUtil.delAllFile(new File(protoPath).getParent());
                    }
                    FileUtil.appendFileContent(logFile,"============finish============");
                }
            }

        }

        return new JsonResult(StatusUtil.ERROR, "无效的分支！");
    }

    /**
     * Writes a jar whose manifest holds only the manifest version. It returns false instead of
     * throwing when writing fails, with the path in the error log.
     */
    private boolean createJar(File baseDir, File jarFile, File logFile) {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jarFile), manifest)) {
            FileUtil.appendFileContent(logFile, "added manifest");
            addJarEntries(baseDir, "", jarFile, out, logFile);
            return true;
        } catch (IOException e) {
            log.error("create jar failed: " + jarFile.getPath(), e);
            return false;
        }
    }

    /**
     * Recursively adds the tree under dir with entry names relative to the base directory, joined
     * by "/". A directory gets its own entry ending in "/" before its children are added. A null
     * listing adds nothing.
     */
    private void addJarEntries(File dir, String prefix, File jarFile, JarOutputStream out, File logFile) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // The output jar lives inside the tree being walked, so without this check it would
            // try to add the file it is still writing.
            if (child.getAbsoluteFile().equals(jarFile.getAbsoluteFile())) {
                continue;
            }
            String name = prefix + child.getName();
            if (child.isDirectory()) {
                out.putNextEntry(new JarEntry(name + "/"));
                out.closeEntry();
                FileUtil.appendFileContent(logFile, "adding: " + name + "/");
                addJarEntries(child, name + "/", jarFile, out, logFile);
            } else {
                out.putNextEntry(new JarEntry(name));
                Files.copy(child.toPath(), out);
                out.closeEntry();
                FileUtil.appendFileContent(logFile, "adding: " + name);
            }
        }
    }

    /**
     * 版本号验证
     *
     * @param branch
     * @param serveName
     * @param version
     * @return
     */
    public boolean verifySdkBuild(String branch, String serveName, String version) {

        if (!StringUtils.isEmpty(serveName) && !StringUtils.isEmpty(version)) {
            String maxVersion = sdkBuildDao.getMaxVersionByServiceName(branch,serveName);
            // 若版本号等于最大发布版本号，直接通过
            if(version.equals(maxVersion)){
                return true;
            }
            // 若数据库没有发布版本号，默认是 0.0.0
            if(StringUtils.isEmpty(maxVersion)){
                maxVersion = "0.0.0";
            }
            String[] maxVersionArr = maxVersion.split("\\.", 3);
            String[] versionArr = version.split("\\.", 3);
            // 判断最大发布版本和当前发布版本长度是否相同，不同的用.0补齐
            if(maxVersionArr.length > versionArr.length){
                int difference = maxVersionArr.length - versionArr.length;
                for(int i=0;i<difference;i++){
                    version = version + ".0";
                }
                maxVersionArr = maxVersion.split("\\.");
                versionArr = version.split("\\.");
            }else if(maxVersionArr.length < versionArr.length){
                int difference = versionArr.length - maxVersionArr.length;
                for(int i=0;i<difference;i++){
                    maxVersion = maxVersion + ".0";
                }
                maxVersionArr = maxVersion.split("\\.");
                versionArr = version.split("\\.");
            }
            // 判断版本号是否大于最大发布的版本号
            try{
                // A version equal to the maximum only after padding falls out of the loop and
                // returns false. For example, "1.0" against "1.0.0" is rejected, while an exact
                // "1.0.0" passed the equals check above.
                for(int i = 0; i < maxVersionArr.length; i++){
                    int v = Integer.parseInt(versionArr[i]);
                    int mv = Integer.parseInt(maxVersionArr[i]);
                    if(v > mv){
                        return true;
                    }
                    if(v < mv){
                        return false;
                    }
                }
            }catch(Exception e){
                log.error("版本号转换异常！" + version, e);
                return false;
            }
        }

        return false;
    }
}
