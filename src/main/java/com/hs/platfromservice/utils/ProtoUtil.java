/*
 * Builds protoc command lines that turn a .proto file into an HTML page through the doc plugin or
 * into Java sources, then runs them with CommandUtil.executeCommand, which logs to logFile and
 * returns its boolean result. Both methods pass the proto file's parent directory as the import
 * path.
 */
package com.hs.platfromservice.utils;

import com.hs.platfromservice.config.ProjectConfig;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * proto文件转换成html
 * proto文件转换成,java
 */
@Component
public class ProtoUtil {

    private static final Logger log = LoggerFactory.getLogger(ProtoUtil.class);

    public static boolean proto2Html(String protoPathName, File logFile) {
        File file = new File(protoPathName);
        String protoPath = file.getParent();
        // Drops the text after the last dot, so "/a/user.proto" gives "user"; a name with no dot
        // makes lastIndexOf return -1 and substring throw.
        String protoName = file.getName().substring(0, file.getName().lastIndexOf("."));
        String htmlOutName = protoName + ".html";
        // protoc writes --doc_out only into a folder that exists
        FileUtil.mkFolder(ProjectConfig.HTML_OUT_TEMP_PATH);
        String command = "protoc --plugin=protoc-gen-doc=" + ProjectConfig.PROTOC_GEN_DOC_PATH + " --doc_out=" + ProjectConfig.HTML_OUT_TEMP_PATH + " --doc_opt=html," + htmlOutName + " --proto_path=" + protoPath + " " + protoPathName;
        return CommandUtil.executeCommand(command, logFile);
    }

    public static boolean proto2java(String javaPath, String protoPathName, File logFile) {
        File file = new File(protoPathName);
        String protoPath = file.getParent();
        String command = "protoc --proto_path=" + protoPath + " --java_out " + javaPath + " " + protoPathName;
        return CommandUtil.executeCommand(command, logFile);
    }
}
