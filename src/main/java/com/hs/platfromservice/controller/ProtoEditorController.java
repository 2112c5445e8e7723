/*
 * Exposes POST endpoints under /docApi for the proto files of a microservice repository: listing
 * them, reading a file's available versions, creating or updating version files, creating or
 * updating proto content, and merging to master. Every method only forwards its parameters to
 * GitlabFileEditorService and returns its JsonResult. All parameters are marked @RequestParam and
 * therefore required, so Spring rejects a request missing any of them before the service is
 * called. The service methods take the values in a different order from the request, which the
 * comments below note per call.
 */
package com.hs.platfromservice.controller;

import com.hs.platfromservice.service.GitlabFileEditorService;
import com.hs.platfromservice.utils.JsonResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * desc: 用于Proto改造
 **/
@RestController
@RequestMapping("/docApi")
public class ProtoEditorController {
    private static final Logger log = LoggerFactory.getLogger(ProtoEditorController.class);

    @Autowired
    private GitlabFileEditorService gitlabFileEditorService;

    /**
     * 获取proto文件列表
     * @param userId
     * @param branch
     * @param path_with_namespace
     * @return
     */
    @RequestMapping(value = "/protoList",method = RequestMethod.POST)
    public JsonResult getProjectLists(@RequestParam String userId,
                                      @RequestParam String branch,
                                      @RequestParam String path_with_namespace){

        // The service takes the project path before the branch, the reverse of the request
        // parameter order.
        return gitlabFileEditorService.getMicroServiceProtoList(path_with_namespace, branch);
    }

    /**
     * 获取可用proto版本
     * @param userId
     * @param branch
     * @param fileName
     * @param filePath
     * @param path_with_namespace
     * @return
     */
    @RequestMapping(value = "/protoDetail",method = RequestMethod.POST)
    public JsonResult getProjectDetail(@RequestParam String userId,
                                      @RequestParam String branch,
                                      @RequestParam String fileName,
                                      @RequestParam String filePath,
                                      @RequestParam String path_with_namespace){

        // Fetches the versions available for one file named by fileName and filePath; the order
        // becomes fileName, filePath, branch, path, and since all are Strings a swap here would
        // compile and silently mix values.
        return gitlabFileEditorService.getMicroServiceProtoDetail(fileName, filePath, branch, path_with_namespace);
    }

    /**
     * 创建proto版本文件
     * @param userId
     * @param branch
     * @param fileName
     * @param filePath
     * @param path_with_namespace
     * @return
     */
    @RequestMapping(value = "/createProtoVersion",method = RequestMethod.POST)
    public JsonResult createProtoVersion(@RequestParam String userId,
                                      @RequestParam String branch,
                                      @RequestParam String fileName,
                                      @RequestParam String filePath,
                                      @RequestParam String path_with_namespace){

        // userId is passed third, between filePath and branch, and all five arguments are Strings.
        return gitlabFileEditorService.createVersionFile(fileName, filePath, userId, branch, path_with_namespace);
    }

    /**
     * 更新proto版本文件
     * @param userId
     * @param branch
     * @param oldFileName
     * @param oldFilePath
     * @param newFileName
     * @param newFilePath
     * @param path_with_namespace
     * @return
     */
    @RequestMapping(value = "/updateProtoVersion",method = RequestMethod.POST)
    public JsonResult updateProtoVersion(@RequestParam String userId,
                                      @RequestParam String branch,
                                      @RequestParam String oldFileName,
                                      @RequestParam String oldFilePath,
                                      @RequestParam String newFileName,
                                      @RequestParam String newFilePath,
                                      @RequestParam String path_with_namespace){

        // The old file name and path come before the new ones, followed by userId, branch and the
        // project path.
        return gitlabFileEditorService.updateVersionFile(oldFileName, oldFilePath, newFileName, newFilePath, userId,
                branch, path_with_namespace);
    }

    /**
     * 用户创建新的proto文件
     * @param userId
     * @param branch
     * @param fileName
     * @param filePath
     * @param content
     * @param path_with_namespace
     * @return
     */
    @RequestMapping(value = "/createProtoFile",method = RequestMethod.POST)
    public JsonResult createProtoFile(@RequestParam String userId,
                                      @RequestParam String branch,
                                      @RequestParam String fileName,
                                      @RequestParam String filePath,
                                      @RequestParam String content,
                                      @RequestParam String path_with_namespace){

        // content sits after userId and before branch; being a request parameter, the proto text
        // travels as form or query data rather than as a raw body.
        return gitlabFileEditorService.createProtoFile(fileName, filePath, userId, content, branch, path_with_namespace);
    }

    /**
     * 用户更新proto文件内容
     * @param userId
     * @param branch
     * @param fileName
     * @param filePath
     * @param content
     * @param path_with_namespace
     * @return
     */
    @RequestMapping(value = "/updateProtoFile",method = RequestMethod.POST)
    public JsonResult updateProtoFile(@RequestParam String userId,
                                      @RequestParam String branch,
                                      @RequestParam String fileName,
                                      @RequestParam String filePath,
                                      @RequestParam String content,
                                      @RequestParam String path_with_namespace){

        // Same argument order and fields as createProtoFile.
        return gitlabFileEditorService.updateProtoFile(fileName, filePath, userId, content, branch, path_with_namespace);
    }

    /**
     * 服务协议入MASTER
     * @param userId
     * @param path_with_namespace
     * @return
     */
    @RequestMapping(value = "/mergeProto",method = RequestMethod.POST)
    public JsonResult mergeProto(@RequestParam String userId,
                                      @RequestParam String path_with_namespace){

        // There is no branch parameter here: the service receives only userId and the project
        // path.
        return gitlabFileEditorService.mergeProtoToMaster(userId, path_with_namespace);
    }
}
