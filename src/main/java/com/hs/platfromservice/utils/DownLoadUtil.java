/*
 * Downloads a project archive from a git server as .tar.gz and, for IDL projects, unpacks it.
 * getGitFile turns a .git clone URL into the server's archive URL for a branch and hands it to
 * downLoad, which reads the whole HTTP body into memory and writes it under savePath.
 * getGitIdlFile builds the IDL repository URL from a service name, calls getGitFile, unpacks the
 * archive with GZIPUtil.decompress, deletes the archive and returns the unpacked root folder.
 */
package com.hs.platfromservice.utils;

import com.hs.platfromservice.config.ProjectConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DownLoadUtil { 
	
	private static final Logger log = LoggerFactory.getLogger(DownLoadUtil.class);
	
	/**
	 * Suffix of both the archive URL and the saved file name.
	 */
	private static final String EXT = ".tar.gz";
	
	/**
	 * 从git上下载项目压缩包.tar.gz文件
	 */
	public static boolean getGitFile(String gitUrl, String branch, String savePath) {
		log.info("git地址:"+gitUrl);
		// An empty URL or save path returns false before any network call.
		if(StringUtils.isEmpty(gitUrl) || StringUtils.isEmpty(savePath)) {
			log.info("下载文件缺少必要参数！");
			return false;
		}
		File f = new File(gitUrl);
		//获取项目名称
		String fileName = f.getName().substring(0, f.getName().lastIndexOf("."));
		String gzName = fileName + EXT;
		//获取地址
		String gitPath = gitUrl.replace("/"+f.getName(), "")+"/"+fileName;
		
		//获取下载地址
		String urlStr = gitPath +"/-/archive/"+branch+"/"+fileName+EXT+"?private_token="+ProjectConfig.GIT_PRIVATE_TOKEN;
		
		//获取下载文件方法
		return downLoad(urlStr, gzName, savePath);
	}
	
	/**
	 * 下载并解压idl项目，返回解压后的项目路径
	 */
	public static String getGitIdlFile(String serviceName, String branch) {
		// 获取git idl地址
		String gitIdlUrl = ProjectConfig.GIT_URL + serviceName+"-idl.git";
		// Must match the savePath given to getGitFile, because the archive path is rebuilt from it
		// below.
		String savePath = ProjectConfig.DOC_PATH+"idl"+File.separator;

		log.info("git 获取idl文件 开始！");
		boolean downFlag = DownLoadUtil.getGitFile(gitIdlUrl, branch ,savePath);
		if(!downFlag) {
			log.info("git 获取idl文件 失败！，"+gitIdlUrl);
			return null;
		}
		log.info("git 获取idl文件 完成！");

		//找到下载文件
		File f = new File(gitIdlUrl);
		// Repeats the name derivation of getGitFile, so gzPathName points at the file it just
		// saved.
		String gzName = f.getName().substring(0, f.getName().lastIndexOf("."));
		String gzPath = savePath + gzName;
		String gzPathName = gzPath + EXT;
		log.info("解压 .tar.gz 开始！，地址：" + gzPathName);
		Map<String, String> map = GZIPUtil.decompress(gzPathName);
		String projectPath = "";
		if(map != null && !map.isEmpty()) {
			// Stays empty if decompress returned null; it is null if the archive held no entries.
			projectPath =  map.get(GZIPUtil.MAP_KEY_ROOTPATH);
		}

		//移除原文件
		FileUtil.delFile(gzPathName);

		return projectPath;
	}

	/**
	 * 下载git上的压缩文件
	 * @param urlStr	下载地址
	 * @param fileName	文件名称
	 * @param savePath	保存地址
	 */
	public static boolean downLoad(String urlStr,String fileName,String savePath){
		// 日志中隐藏访问令牌
		log.info("下载地址:"+(urlStr == null ? null : urlStr.replaceAll("private_token=[^&]*", "private_token=***")));
		log.info("文件名:"+fileName);
		log.info("保存地址:"+savePath);

		InputStream inputStream = null;
		FileOutputStream fos = null;

		try {
			//从URl地址中获取文件
			URL url = new URL(urlStr);
			//得到连接
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			//设置请求超时时间为10秒
			conn.setConnectTimeout(10*1000);
			// A 10-second limit applies to connecting; getInputStream throws for HTTP error
			// statuses, which lands in the catch and returns false.
			inputStream = conn.getInputStream();

			// The whole archive is held in memory before the file is opened, so a failed read
			// creates no file.
			byte[] getData = readInputStream(inputStream);

			//指定保存的文件夹
			File saveDir = new File(savePath);
			if(!saveDir.exists()) {
				// mkdirs also creates the missing parent folders of savePath.
				saveDir.mkdirs();
			}
			//指定文件名
			File file = new File(saveDir+File.separator+fileName);

			fos = new FileOutputStream(file);
			fos.write(getData);

		}catch(Exception e) {
			log.error("下载文件出现异常！", e);
			return false;
		}finally {
			// Both streams are closed quietly on success and on failure.
			IOUtils.closeQuietly(fos);
			IOUtils.closeQuietly(inputStream);
		}
		return true;
	}
	
	/**
	 * 读取输入流缓存
	 * @throws IOException
	 */
	private static byte[] readInputStream(InputStream inputStream) throws IOException {
		// Copies the stream in 1024-byte chunks until read returns -1.
		byte[] buffer = new byte[1024];
		int len = 0;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		while((len = inputStream.read(buffer))!= -1) {
			bos.write(buffer, 0, len);
		}
		bos.close();
		return bos.toByteArray();
	}
	
	/**
	 * Runs getGitIdlFile for a sample service on master and prints the unpacked path.
	 */
	public static void main(String[] args) {
		String flag = getGitIdlFile("platfrom-service/user-tag-service","master");
		System.out.println(flag);
	}

}
