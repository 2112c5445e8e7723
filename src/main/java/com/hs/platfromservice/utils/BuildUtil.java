/*
 * Picks a build command for a Maven or Gradle project and runs it in the project folder through
 * CommandUtil, returning true only when the command exits with code 0.
 */
package com.hs.platfromservice.utils;

import java.io.File;

public class BuildUtil {
	
	/**
	 * Also the values that GZIPUtil.decompress stores under its build-type key.
	 */
	public static final String MAVEN_BUILD = "maven";
	public static final String GRADLE_BUILD = "gradle";
	
	/**
	 * @param project_path 项目一级路径
	 */
	public static boolean buildProject(File project_path,String buildType, File logFile) {
		
		if(project_path == null) {
			return false;
		}
		
		String buildCMD = "";
		if(MAVEN_BUILD.equals(buildType)) {
			buildCMD = "mvn clean package -Dmaven.test.skip=true";
		}else if(GRADLE_BUILD.equals(buildType)) {
			if(System.getProperties().get("os.name").toString().toUpperCase().contains("WINDOWS")) {
				//Windows
				buildCMD = "gradlew.bat build -x test";
			}else {
				//Linux
				buildCMD = "chmod 777 ./gradlew;dos2unix gradlew;./gradlew build -x test";
			}
		}else {
			// A null or unknown build type runs nothing.
			return false;
		}
		return CommandUtil.executeCommand(buildCMD, project_path,logFile);
	}
	
}
