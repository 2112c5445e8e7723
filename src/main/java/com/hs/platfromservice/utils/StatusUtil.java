/*
 * Holds shared status codes and status strings, and a status file name that starts with the
 * platform separator so it can be appended to a folder path.
 */
package com.hs.platfromservice.utils;

import java.io.File;

/**
 * 存储状态的文件信息
 */
public class StatusUtil {
    // 状态码
    public static final Integer SUCCESS = 200;
    public static final Integer ERROR = 201;
    public static final Integer NOT_LOGIN = 402;

    public static String STATUS_SUCCESS = "SUCCESS";
    public static String STATUS_ERROR = "ERROR";
    public static final String STATUS_FILE_NAME = File.separator + "status.txt";
}
