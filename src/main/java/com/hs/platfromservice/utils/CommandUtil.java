package com.hs.platfromservice.utils;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandUtil {
	
	private static final Logger log = LoggerFactory.getLogger(CommandUtil.class);
	
	public String result;
	
	/**
	 * 获取结果
	 * @return 结果
	 */
	public String getResult() {
		return this.result;
	}
	
	public void setResult(String result) {
		this.result = result;
	}

	/**
     * @param command 命令
     * @return 编译结果
     */
	public static boolean executeCommand(String command, File logFile){
		return executeCommand(command, null, logFile);
	}
	
	/**
     * @param command 命令
     * @return 编译结果
     */
	public static boolean executeCommand(String command){
		return executeCommand(command, null, null);
	}
	
	/**
     * @param command 命令
     * @return 编译结果
     */
    public static boolean executeCommand(String command, File execDir, File logFile){
        
        try {
        	String[] comds;
        	// The command goes through the platform shell, so ';' chains, pipes and redirects
        	// inside the string take effect.
        	if(System.getProperties().get("os.name").toString().toUpperCase().contains("WINDOWS")) {
        		//Windows 系统
        		log.info("当前操作系统：windows");
        		comds = new String[]{"cmd", "/c", command};
        	}else {
        		//Linux 系统
        		log.info("当前操作系统：linux");
        		comds = new String[]{"/bin/sh", "-c", command};
        	}
        	log.info("执行命令："+command);
        	Process p = null;
        	if(execDir != null) {
        		p = Runtime.getRuntime().exec(comds, null, execDir);
        	}else { 
        		p = Runtime.getRuntime().exec(comds);
        	}
        	// The command line is written to the log file first, with an HTML line break, before
        	// any of its output.
        	if(logFile != null) {
        		FileUtil.appendFileContent(logFile, "==>"+command +"<br>"+"\n");
        	}
        	
            // stdout and stderr are read on separate threads, so the child cannot stall on a full
            // pipe while waitFor blocks.
            RunThread is = new RunThread(p.getInputStream(), "INFO", logFile);
            is.start();
            
            RunThread error_is = new RunThread(p.getErrorStream(), "ERROR", logFile);
            error_is.start();
            
            int exitCode = p.waitFor();
            // the readers finish writing the output to the log before the caller reads it
            is.join();
            error_is.join();
            // True only for exit code 0, so a failed build returns false.
            return exitCode == 0;
        } catch (IOException e) {
            log.error("Proto2Html 执行命令IO异常！", e);
            return false;
        } catch (InterruptedException e) {
        	log.error("Proto2Html 执行命令中断异常！", e);
        	return false;
		} catch (Exception e) {
			log.error("Proto2Html 执行命令出现异常！", e);
			return false;
		}
    }
    
    /**
     * @param command 命令
     * @return 编译结果
     */
	public static String executeCommandResult(String command, File logFile){
		return executeCommandResult(command, null, logFile);
	}
	
	/**
     * @param command 命令
     * @return 编译结果
     */
	public static String executeCommandResult(String command){
		return executeCommandResult(command, null, null);
	}
	
	/**
     * @param command 命令
     * @return 编译结果
     */
    public static String executeCommandResult(String command, File execDir, File logFile){
        StringBuffer output = new StringBuffer();
        try {
        	String[] comds;
        	if(System.getProperties().get("os.name").toString().toUpperCase().contains("WINDOWS")) {
        		//Windows 系统
        		log.info("当前操作系统：windows");
        		comds = new String[]{"cmd", "/c", command};
        	}else {
        		//Linux 系统
        		log.info("当前操作系统：linux");
        		comds = new String[]{"/bin/sh", "-c", command};
        	}
        	log.info("执行命令："+command);
        	
        	Process p = null;
        	if(execDir != null) {
        		p = Runtime.getRuntime().exec(comds, null, execDir);
        	}else { 
        		p = Runtime.getRuntime().exec(comds);
        	}
        	if(logFile != null) {
        		FileUtil.appendFileContent(logFile, "==>"+command +"<br>"+"\n");
        	}
        	
             RunThread error_is = new RunThread(p.getErrorStream(), "ERROR", logFile);
             error_is.start();
             
        	RunThread rt = new RunThread(p.getInputStream(), "INFO", logFile);
        	// run() instead of start() reads stdout on this thread, so its result is complete
        	// before getResult() is called. stderr is read meanwhile on its own thread, so the
        	// child cannot stall on a full stderr pipe.
        	rt.run();
        	output.append(rt.getResult());
            
            p.waitFor();
            return output.toString();
        } catch (IOException e) {
            log.error("Proto2Html 执行命令IO异常！", e);
            return "";
        } catch (InterruptedException e) {
        	log.error("Proto2Html 执行命令中断异常！", e);
        	return "";
		} catch (Exception e) {
			log.error("Proto2Html 执行命令出现异常！", e);
			return "";
		}
    }
}
