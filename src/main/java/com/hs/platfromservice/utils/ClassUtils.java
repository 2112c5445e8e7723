/*
 * Walks a source folder recursively and runs javac once for each .java file it finds, with the
 * protobuf jar from ProjectConfig on the classpath and the class files written under classPath.
 */
package com.hs.platfromservice.utils;

import com.hs.platfromservice.config.ProjectConfig;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ClassUtils {
	
	private static final Logger log = LoggerFactory.getLogger(ClassUtils.class);
	
	/**
	 * 编译java文件为class文件
	 */
	public static void compileJava2Class(String javaPath, String classPath, File logFile) {
		File javaDir = new File(javaPath);
        if ( javaDir ==null ||!javaDir.exists()) {
            return;
        }
        // A path that is a plain file, not a folder, compiles nothing.
        if (javaDir.isDirectory()) {
            File[] files = javaDir.listFiles();
            for (File value : files) {
                if(value.isDirectory()) {
                	compileJava2Class(value.getPath(),classPath, logFile);
                }else if(value.isFile() && value.getName().endsWith(".java")) {
                	log.info("编译java文件："+value.getPath());
                	String command = "javac"+ " -cp "+ProjectConfig.PROTOBUF_JAR_PATH_NAME + " " +"-encoding UTF-8"+ " " +"-d "+ classPath +" "+ value.getName();
                	// Runs in the file's own folder because the command names the file only by its
                	// short name; a relative classPath is resolved against that folder too, and
                	// the walk goes on whatever javac returns.
                	CommandUtil.executeCommand(command , new File(javaPath), logFile);
                }
            }
        }
	}

}
