/*
 * Wraps GitLab repository operations on a microservice's companion "-idl" project for a web
 * editor: listing and reading .proto and .version files, creating or replacing them, and merging
 * release into master. Every GitLab call targets path_with_namespace plus "-idl", so "order/pay"
 * becomes project "order/pay-idl". Write methods first require editorUserRepository to know the
 * user id, then validate parameters, then call GitLab, and only after a non-null GitLab result
 * append an edit record through addProtoEditor. Failures come back as status codes on the
 * JsonResult, not as exceptions: 105 no permission, 104 bad input, 101/1011/1012 GitLab exception,
 * 103/107 missing response.
 */
package com.hs.platfromservice.service;

import com.hs.platfromservice.entity.ProtoEditorEntity;
import com.hs.platfromservice.entity.ProtoFileDetailEntity;
import com.hs.platfromservice.entity.ProtoFileListEntity;
import com.hs.platfromservice.repository.EditorUserRepository;
import com.hs.platfromservice.repository.ProtoEditorRepository;
import com.hs.platfromservice.utils.DingTalkQueryUtil;
import com.hs.platfromservice.utils.JsonResult;
import com.hs.platfromservice.utils.StatusUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.gitlab4j.api.Constants;
import org.gitlab4j.api.GitLabApi;
import org.gitlab4j.api.GitLabApiException;
import org.gitlab4j.api.MergeRequestApi;
import org.gitlab4j.api.RepositoryApi;
import org.gitlab4j.api.RepositoryFileApi;
import org.gitlab4j.api.models.MergeRequest;
import org.gitlab4j.api.models.MergeRequestParams;
import org.gitlab4j.api.models.RepositoryFile;
import org.gitlab4j.api.models.TreeItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GitlabFileEditorService {

    private static final Logger log = LoggerFactory.getLogger(GitlabFileEditorService.class);
    /**
     * Shared GitLab client; each method takes the sub-API it needs (repository, file or merge
     * request) from it on every call.
     */
    @Autowired
    private GitLabApi gitLabApi;
    /**
     * A non-null getUserId result is the only permission check used by the write and merge
     * methods.
     */
    @Autowired
    private EditorUserRepository editorUserRepository;
    /**
     * Gets one edit record per successful write or merge, written by addProtoEditor.
     */
    @Autowired
    private ProtoEditorRepository protoEditorRepository;

    //获取proto文件列表
    public JsonResult getMicroServiceProtoList(String path_with_namespace, String branch) {
        JsonResult result = new JsonResult();
        // Only the project path is checked; branch is not validated and is handed straight to
        // getTree.
        if (StringUtils.isEmpty(path_with_namespace)){
            result.setStatusCode(104);
            result.setMsg("微服务名为空");
            return result;
        }

        RepositoryApi repositoryApi = gitLabApi.getRepositoryApi();
        List<TreeItem> fileList = null;
        try {
            // A null path with recursive false lists only the repository root, so files inside
            // subdirectories are not returned.
            fileList = repositoryApi.getTree(path_with_namespace + "-idl", null, branch, false);
        } catch (GitLabApiException e) {
            log.error("getMicroServiceProtoList get proto list failed for {}", path_with_namespace + "-idl");
            log.error(e.toString());
            result.setStatusCode(101);
            result.setMsg("获取文件列表失败");
            return result;
        }
        // A null list without an exception is reported as 103, separate from the 101 exception
        // case.
        if (fileList == null) {
            result.setStatusCode(103);
            result.setMsg("获取文件列表失败");
            return result;
        }
        List<ProtoFileListEntity> protoList = new ArrayList<>();
        for (TreeItem item : fileList) {
            // Substring match, not an extension check: "a.proto" and "v1.version" pass, but so
            // does "old.proto.bak"; every other entry, including directories without these
            // substrings, is dropped.
            if(!item.getName().contains(".version")&&!item.getName().contains(".proto")) {
                continue;
            }
            ProtoFileListEntity proto = new ProtoFileListEntity();
            proto.setFileName(item.getName());
            proto.setFilePath(item.getPath());
            protoList.add(proto);
        }

        result.setStatusCode(StatusUtil.SUCCESS);
        result.setMsg("OK");
        result.setPayload(protoList);
        return result;
    }

    //获取proto文件详情
    public JsonResult getMicroServiceProtoDetail(String fileName, String filePath, String branch,String path_with_namespace) {
        JsonResult result = new JsonResult();
        // fileName is only checked for presence; the file is fetched by filePath alone, and the
        // returned name comes from GitLab's response, not from this argument.
        if (StringUtils.isEmpty(fileName)||StringUtils.isEmpty(filePath)){
            result.setStatusCode(104);
            result.setMsg("传入参数非法");
            return result;
        }

        RepositoryFileApi repositoryFileApi = gitLabApi.getRepositoryFileApi();
        RepositoryFile file = null;
        try {
            file = repositoryFileApi.getFile(path_with_namespace + "-idl", filePath, branch);
        } catch (GitLabApiException e) {
            log.error("getMicroServiceProtoDetail get proto details failed for {}", filePath);
            log.error(e.toString());
            result.setStatusCode(101);
            result.setMsg("获取文件详情失败");
            return result;
        }
        if (file == null) {
            result.setStatusCode(103);
            result.setMsg("获取文件详情失败");
            return result;
        }
        ProtoFileDetailEntity fileDetail = new ProtoFileDetailEntity();
        fileDetail.setFileName(file.getFileName());
        fileDetail.setFilePath(file.getFilePath());
        // The decoded text is what the editor receives; createProtoFile and updateProtoFile encode
        // it back with encodeAndSetContent.
        fileDetail.setContent(file.getDecodedContentAsString());

        result.setStatusCode(StatusUtil.SUCCESS);
        result.setMsg("OK");
        result.setPayload(fileDetail);
        return result;
    }

    //创建版本文件
    public JsonResult createVersionFile(String fileName, String filePath, String userId,String branch,String path_with_namespace) {
        JsonResult result = new JsonResult();
        // Permission is checked before parameters, so an unknown user gets 105 even when the
        // arguments are also invalid.
        if (editorUserRepository.getUserId(userId)==null){
            result.setStatusCode(105);
            result.setMsg("你没有编辑权限，请联系管理员");
            return result;
        }
        // Name and path must both contain ".version", e.g. name "v1.2.version" with path
        // "versions/v1.2.version"; if either lacks it the call returns 104.
        if (StringUtils.isEmpty(fileName)||StringUtils.isEmpty(filePath)||!fileName.contains(".version")||!filePath.contains(".version")){
            result.setStatusCode(104);
            result.setMsg("传入参数非法");
            return result;
        }
        RepositoryFileApi repositoryFileApi = gitLabApi.getRepositoryFileApi();
        RepositoryFile file = new RepositoryFile();
        file.setFileName(fileName);
        file.setFilePath(filePath);
        // Version files are empty markers whose name carries the version, so content is an empty
        // string and no encoding is applied.
        file.setContent("");
        RepositoryFile finalFile = null;
        try {
            finalFile =repositoryFileApi.createFile(path_with_namespace + "-idl", file, branch, userId + " create version file " + fileName);
        } catch (GitLabApiException e) {
            log.error("createVersionFile create version file failed for {}", filePath);
            log.error(e.toString());
            result.setStatusCode(101);
            result.setMsg("创建版本文件失败");
            return result;
        }
        if (finalFile == null) {
            log.error("createProtoFile create version file failed for {} (null)", filePath);
            result.setStatusCode(103);
            result.setMsg("创建版本文件失败");
            return result;
        }
        log.info("添加proto修改记录信息:"+filePath);
        // The record is written only after GitLab returned the created file, so failed creations
        // leave no edit history.
        addProtoEditor(filePath,branch,userId);

        result.setStatusCode(StatusUtil.SUCCESS);
        result.setMsg("OK");
        return result;
    }

    //更新版本文件
    public JsonResult updateVersionFile(String oldFileName, String oldFilePath, String newFileName, String newFilePath, String userId,String branch,String path_with_namespace) {
        JsonResult result = new JsonResult();
        if (editorUserRepository.getUserId(userId)==null){
            result.setStatusCode(105);
            result.setMsg("你没有编辑权限，请联系管理员");
            return result;
        }
        if (StringUtils.isEmpty(oldFileName)||StringUtils.isEmpty(oldFilePath)||StringUtils.isEmpty(newFileName)||StringUtils.isEmpty(newFilePath)
                ||!oldFileName.contains(".version")||!oldFilePath.contains(".version")||!newFileName.contains(".version")||!newFilePath.contains(".version")){
            result.setStatusCode(104);
            result.setMsg("传入参数非法");
            return result;
        }
        // All four names and paths passed the ".version" check above before any GitLab call is
        // made.
        RepositoryFileApi repositoryFileApi = gitLabApi.getRepositoryFileApi();
        RepositoryFile newFile = new RepositoryFile();
        newFile.setFileName(newFileName);
        newFile.setFilePath(newFilePath);
        // As in createVersionFile, the replacement version file is created empty.
        newFile.setContent("");

        // The version is replaced by a delete commit followed by a create commit, not a rename. If
        // the delete fails nothing has changed (1011); if the create then fails (1012), the old
        // version file has already been removed from the branch.
        try {
            //删除旧版本文件
            repositoryFileApi.deleteFile(path_with_namespace + "-idl", oldFilePath, branch, userId + " delete version file " + oldFileName);
        }catch (GitLabApiException e){
            log.error("updateVersionFile delete version file failed for {}", oldFilePath);
            log.error(e.toString());
            result.setStatusCode(1011);
            result.setMsg("删除旧版本文件失败");
            return result;
        }


        RepositoryFile finalFile = null;
        try {
            //创建新的版本文件
            finalFile =repositoryFileApi.createFile(path_with_namespace + "-idl", newFile, branch, userId + " create version file " + newFileName);
        } catch (GitLabApiException e) {
            log.error("createVersionFile create version file failed for {}", newFilePath);
            log.error(e.toString());
            result.setStatusCode(1012);
            result.setMsg("创建版本文件失败");
            return result;
        }
        if (finalFile == null) {
            result.setStatusCode(103);
            result.setMsg("创建版本文件失败");
            return result;
        }

        result.setStatusCode(StatusUtil.SUCCESS);
        result.setMsg("OK");
        log.info("添加proto修改记录信息:"+newFilePath);
        // Only the new path is recorded; removing the old path produces no separate edit record.
        addProtoEditor(newFilePath,branch,userId);
        return result;
    }

    //创建proto文件
    public JsonResult createProtoFile(String fileName, String filePath, String userId,String content,String branch,String path_with_namespace) {
        JsonResult result = new JsonResult();
        if (editorUserRepository.getUserId(userId)==null){
            result.setStatusCode(105);
            result.setMsg("你没有编辑权限，请联系管理员");
            return result;
        }
        // No extension is enforced here, unlike the version-file methods; any name and path pass
        // as long as content is non-empty, so a blank file cannot be saved this way.
        if (StringUtils.isEmpty(fileName)||StringUtils.isEmpty(filePath)||StringUtils.isEmpty(content)){
            result.setStatusCode(104);
            result.setMsg("传入参数非法");
            return result;
        }
        RepositoryFileApi repositoryFileApi = gitLabApi.getRepositoryFileApi();
        RepositoryFile file = new RepositoryFile();
        file.setFileName(fileName);
        file.setFilePath(filePath);
        // encodeAndSetContent stores the text Base64-encoded, matching the decoding done in
        // getMicroServiceProtoDetail.
        file.encodeAndSetContent(content);

        RepositoryFile finalFile = null;
        try {
            finalFile =repositoryFileApi.createFile(path_with_namespace + "-idl", file, branch, userId + " create proto file " + fileName);
        } catch (GitLabApiException e) {
            log.error("createProtoFile create proto file failed for {}", filePath);
            log.error(e.toString());
            result.setStatusCode(101);
            result.setMsg("创建proto文件失败");
            return result;
        }
        if (finalFile == null) {
            log.error("createProtoFile create proto file failed for {} (null)", filePath);
            result.setStatusCode(103);
            result.setMsg("创建proto文件失败");
            return result;
        }

        result.setStatusCode(StatusUtil.SUCCESS);
        result.setMsg("OK");
        log.info("添加proto修改记录信息:"+filePath);
        addProtoEditor(filePath,branch,userId);
        return result;
    }

    //更新proto文件
    public JsonResult updateProtoFile(String fileName, String filePath, String userId,String content,String branch,String path_with_namespace) {
        // Same checks and record-keeping as createProtoFile, but the commit goes through
        // updateFile, changing the file at filePath instead of adding one.
        JsonResult result = new JsonResult();
        if (editorUserRepository.getUserId(userId)==null){
            result.setStatusCode(105);
            result.setMsg("你没有编辑权限，请联系管理员");
            return result;
        }
        if (StringUtils.isEmpty(fileName)||StringUtils.isEmpty(filePath)||StringUtils.isEmpty(content)){
            result.setStatusCode(104);
            result.setMsg("传入参数非法");
            return result;
        }
        RepositoryFileApi repositoryFileApi = gitLabApi.getRepositoryFileApi();
        RepositoryFile file = new RepositoryFile();
        file.setFileName(fileName);
        file.setFilePath(filePath);
        file.encodeAndSetContent(content);

        RepositoryFile finalFile = null;
        try {
            // Any GitLab rejection of the update is turned into 101; nothing is recorded in that
            // case.
            finalFile =repositoryFileApi.updateFile(path_with_namespace + "-idl", file, branch, userId + " update proto file " + fileName);
        } catch (GitLabApiException e) {
            log.error("updateProtoFile update proto file failed for {}", filePath);
            log.error(e.toString());
            result.setStatusCode(101);
            result.setMsg("更新proto文件失败");
            return result;
        }
        if (finalFile == null) {
            log.error("updateProtoFile update proto file failed for {} (null)", filePath);
            result.setStatusCode(103);
            result.setMsg("更新proto文件失败");
            return result;
        }

        result.setStatusCode(StatusUtil.SUCCESS);
        result.setMsg("OK");
        log.info("添加proto修改记录信息:"+filePath);
        addProtoEditor(filePath,branch,userId);
        return result;
    }

    //合并分支方法
    public JsonResult mergeProtoToMaster(String userId,String path_with_namespace)  {
        JsonResult result = new JsonResult();
        // The same editor permission gates merging; only the message differs.
        if (editorUserRepository.getUserId(userId)==null){
            result.setStatusCode(105);
            result.setMsg("你没有merge权限，请联系管理员");
            return result;
        }
        if (StringUtils.isEmpty(path_with_namespace)){
            result.setStatusCode(104);
            result.setMsg("微服务名为空");
            return result;
        }

        MergeRequestApi mergeRequestApi = gitLabApi.getMergeRequestApi();
        // The branches are fixed: only release is ever merged into master here, whatever branch
        // the edit methods were called with.
        String sourceBranch = "release";
        String targetBranch = "master";
        String title = userId + " create merge request for " + path_with_namespace + "-idl";
        String description = "auto merge from web UI";
        int assigneeId = 0;

        MergeRequest mergeRequest = null;
        try {
            mergeRequest = mergeRequestApi.createMergeRequest(path_with_namespace + "-idl", sourceBranch, targetBranch, title, description, assigneeId);
        }catch (GitLabApiException e){
            log.error("mergeProtoToMaster create merge request failed for {}", path_with_namespace + "-idl");
            log.error(e.toString());
            result.setStatusCode(101);
            result.setMsg("创建merge request失败");
            return result;
        }

        // iid is required because it addresses the request in the accept and close calls below.
        if (mergeRequest == null || mergeRequest.getIid() == null || mergeRequest.getSha() == null) {
            log.error("mergeProtoToMaster create merge request failed for {}", path_with_namespace + "-idl");
            result.setStatusCode(107);
            result.setMsg("创建merge request失败");
            return result;
        }

        try {
            // Acceptance is requested immediately after creation, with no wait for pipelines or
            // mergeability; any rejection lands in the catch below.
            mergeRequestApi.acceptMergeRequest(path_with_namespace + "-idl", mergeRequest.getIid());
        }catch (GitLabApiException e){
            log.error("mergeProtoToMaster accept merge request failed for {}", path_with_namespace + "-idl");
            log.error(e.toString());
            try {
                //关闭未能合并的merge request，下次合并时可重新创建
                mergeRequestApi.updateMergeRequest(path_with_namespace + "-idl", mergeRequest.getIid(),
                        new MergeRequestParams().withStateEvent(Constants.StateEvent.CLOSE));
            } catch (GitLabApiException closeException) {
                // A close failure is only logged; the caller still gets 101 and the request may
                // stay open.
                log.error(closeException.toString());
            }
            result.setStatusCode(101);
            result.setMsg("操作merge request失败");
            return result;
        }
        log.info("添加merge记录信息:"+path_with_namespace + "-idl");
        // Records the project path, not a file path, with branch "master", so merge entries share
        // the edit table with file edits.
        addProtoEditor(path_with_namespace,"master",userId);
        result.setStatusCode(StatusUtil.SUCCESS);
        result.setMsg("OK");
        return result;
    }

    //新增proto文件修改记录
    private void addProtoEditor(String filePath,String branch,String userId){
        // Builds and inserts one edit record; called only after a GitLab write has succeeded.
        ProtoEditorEntity entity = new ProtoEditorEntity();
        entity.setFilePath(filePath);
        entity.setBranch(branch);
        // The user id is resolved to a display name through an external lookup; a null or empty
        // name falls back to the raw user id.
        String userName= DingTalkQueryUtil.getUserDetailsByUserId(userId);
        if (StringUtils.isEmpty(userName)){
            entity.setUpdater(userId);
        }else {
            entity.setUpdater(userName);
        }

        // The timestamp is this server's clock at insert time, not the GitLab commit time.
        entity.setUpdateDate(new Date());
        protoEditorRepository.insertProtoEditor(entity);
    }

}
