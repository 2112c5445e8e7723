/*
 * Kinds of build log, each mapped to the lowercase folder name that FileUtil.getLogFile puts into
 * the log path.
 */
package com.hs.platfromservice.entity.enums;

/**
 * 执行日志类型：文档构建、SDK构建
 */
public enum LogType {
    DOC("doc"),
    SDK("sdk");

    private final String type;

    LogType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
