/*
 * Static helpers for build-log paths under the doc folder, UTF-8 text files, and moving or
 * deleting files and folders. The writers create missing parent folders first. I/O failures are
 * logged, not thrown, so a caller may get an empty string or an unwritten file instead of an
 * exception.
 */
package com.hs.platfromservice.utils;

import com.hs.platfromservice.config.ProjectConfig;
import com.hs.platfromservice.entity.enums.LogType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.FileSystemUtils;

/**
 * 文件操作工具类
 */
public class FileUtil {

    private static final Logger log = LoggerFactory.getLogger(FileUtil.class);

    private static final String SP = File.separator;

    /**
     * 执行日志文件：docPath/log/类型/分支/服务名.log，不在构建会删除的目录内
     */
    public static File getLogFile(String serveName, String branch, LogType logType) {
        // For example, serveName platfrom-service/user, branch master and type SDK give DOC_PATH +
        // log/sdk/master/platfrom-service/user.log, and the slash in the service name becomes a
        // subfolder. DOC_PATH is joined to the rest as is, so it must end with a separator.
        return new File(ProjectConfig.DOC_PATH + "log" + SP + logType.getType() + SP + branch + SP + serveName + ".log");
    }

    /**
     * 创建文件（含上级目录）并写入内容
     */
    public static File mkFile(String path, String content) {
        File file = new File(path);
        try {
            // Parents are created first because Files.write fails on a missing folder. An existing
            // file is overwritten.
            mkFolder(file.getParent());
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.error("创建文件失败：" + path, e);
        }
        return file;
    }

    public static void mkFolder(String path) {
        new File(path).mkdirs();
    }

    public static void moveFile(String src, String dest) {
        try {
            mkFolder(new File(dest).getParent());
            // REPLACE_EXISTING lets the move overwrite a file already at dest; without it
            // Files.move would throw.
            Files.move(new File(src).toPath(), new File(dest).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error("移动文件失败：" + src + " -> " + dest, e);
        }
    }

    /**
     * 把一个目录下的文件移动到另一个目录
     */
    public static void moveFileByPath(String srcFolder, String destFolder) {
        File[] files = new File(srcFolder).listFiles();
        // listFiles returns null when the source folder is missing or is not a folder, and then
        // nothing is moved.
        if (files == null) {
            return;
        }
        for (File file : files) {
            moveFile(file.getPath(), destFolder + SP + file.getName());
        }
    }

    public static void delFile(String path) {
        new File(path).delete();
    }

    /**
     * 删除目录及其内容
     */
    public static void delFolder(String path) {
        FileSystemUtils.deleteRecursively(new File(path));
    }

    /**
     * 只删除目录下的内容
     */
    public static void delAllFile(String path) {
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File file : files) {
                // Each child is removed recursively, but the folder itself is kept.
                FileSystemUtils.deleteRecursively(file);
            }
        }
    }

    public static void appendFileContent(File file, String content) {
        try {
            mkFolder(file.getParent());
            // CREATE with APPEND makes the first call create the file and later calls add to its
            // end, so a log grows call by call.
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            log.error("写入文件失败：" + file.getPath(), e);
        }
    }

    public static String getFileContent(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("读取文件失败：" + file.getPath(), e);
            // A missing or unreadable file yields the same empty string as an empty file.
            return "";
        }
    }
}
