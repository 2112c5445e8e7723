/*
 * Unpacks .tar.gz archives into a folder next to the archive. decompress writes every entry under
 * that folder and reports the archive's top folder and whether a pom.xml or build.gradle was seen.
 * decompressProtoFile copies only .proto entries into a per-service folder under
 * ProjectConfig.PROTO_OUT_TEMP_PATH. Both pass the gzip data through a tar reader, build each
 * output path from getFileName and check it with checkInsideDir before writing.
 */
package com.hs.platfromservice.utils;

import com.hs.platfromservice.config.ProjectConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.utils.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 压缩包类型处理工具类：.tar和.gz类型的文件解压 
 */
@Component
public class GZIPUtil {

	private static final Logger log = LoggerFactory.getLogger(GZIPUtil.class);
	
	private static final String SP = File.separator;
	
	private static final String EXT = ".tar.gz";
	
	/**
	 * Keys of the map returned by decompress.
	 */
	public static final String MAP_KEY_ROOTPATH = "rootPath";
	
	public static final String MAP_KEY_BUILDTYPE = "BuildType";
	
	/**
	 * 解压.tar.gz类型的文件压缩包
	 */
	public static Map<String, String> decompress(String pathname) { 
		//获取.tar文件对象
		File filed = new File(pathname);
		log.info("解压前的文件名称：" +pathname);
		// A missing file or one not named *.tar.gz returns null.
		if (!filed.exists() || !filed.getName().endsWith(EXT)) {
			log.error("文件不存在 或者 文件不是'"+EXT+"'文件.");
			return null;
		}
		
		String buildType = "";
		//文件名称
		StringBuilder fileName = null;
		//文件解压之后的根目录
		String rootPath = null;

		ArchiveInputStream in = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		FileInputStream fileIn = null;
		try {
			// 构建字节输入流对象
			fileIn = new FileInputStream(filed);
			// 构建解压归档输入流对象
			GZIPInputStream gzipIn = new GZIPInputStream(new BufferedInputStream(fileIn));
			// 构建TarArchiveInputStream字节输入流对象
			in = new ArchiveStreamFactory().createArchiveInputStream("tar", gzipIn);

			// E.g. /d/idl/svc-idl.tar.gz unpacks under /d/idl/svc-idl.
			String outFileName = getFileName(pathname);
			

			// bis wraps the tar stream, so reading it until -1 yields only the current entry's
			// bytes; getNextEntry then moves on to the next entry.
			bis = new BufferedInputStream(in);
			// 遍历压缩文件，解压之后保存为新的文件
			TarArchiveEntry entry = (TarArchiveEntry) in.getNextEntry();
			while (entry != null) {
				String name = entry.getName();
				String[] names = name.split("/");
				fileName = new StringBuilder(outFileName);
				// Taken from the first entry only: entry svc-idl-master/pom.xml gives rootPath
				// /d/idl/svc-idl/svc-idl-master.
				if(rootPath == null || "".equals(rootPath)) {
					rootPath = fileName+SP+names[0]; 
				}
				for (String s : names) {
					fileName.append(SP).append(s);
				}
				// An entry whose name resolves outside the output folder, such as one with ..
				// segments, throws IOException and the whole unpack returns null.
				checkInsideDir(outFileName, fileName.toString(), name);
				if (name.endsWith("/")) {
					// 创建文件夹
					FileUtil.mkFolder(fileName.toString());
				} else {
					// 创建文件
					File file = FileUtil.mkFile(fileName.toString(), "");
					
					//查看当前解压文件夹下面是否有pom.xml、bulid.gradle
					if("pom.xml".equals(file.getName())) {
						buildType = BuildUtil.MAVEN_BUILD;
					}else if("build.gradle".equals(file.getName())) {
						buildType = BuildUtil.GRADLE_BUILD;
					}
					
					bos = new BufferedOutputStream(new FileOutputStream(file));
					int b = 0;
					// Copies byte by byte; the buffering in bis keeps this from reaching the tar
					// stream for every byte.
					while ((b = bis.read()) != -1) {
						bos.write(b);
					} 
					bos.flush();
					bos.close();
				}
				entry = (TarArchiveEntry) in.getNextEntry();
			}

			log.info("解压文件完成！");
		} catch (FileNotFoundException e) {
			log.error("文件不存在异常！", e);
			return null;
		} catch (IOException e) {
			log.error("IO异常！", e);
			return null;
		} catch (ArchiveException e) {
			log.error("存储异常！", e);
			return null;
		} finally {
			IOUtils.closeQuietly(bis);
			IOUtils.closeQuietly(bos);
			IOUtils.closeQuietly(fileIn);
		}
		log.info("build类型："+buildType);
		log.info("解压后的文件跟目录："+rootPath);
		// On success both keys are present; buildType is empty when neither build file was found.
		Map<String,String> map = new HashMap<>();
		map.put(MAP_KEY_BUILDTYPE, buildType);
		map.put(MAP_KEY_ROOTPATH, rootPath);
		
		return map;
	}

	/**
	 * 解压.tar.gz类型的得文件压缩包
	 */
	public static String decompressProtoFile(String pathname, String serveName) {
		// 获取.tar.gz文件对象
		File filed = new File(pathname);
		log.info("解压前的文件名称：" + pathname);
		if (!filed.exists() || !filed.getName().endsWith(EXT)) {
			log.error("文件不存在 或者 文件不是 '"+EXT+"' 文件.");
			return "";
		}

		//文件名称
		StringBuilder fileName = null;

		ArchiveInputStream in = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		FileInputStream fileIn = null;
		try {
			// 构建字节输入流对象
			fileIn = new FileInputStream(filed);
			// 构建解压归档输入流对象
			GZIPInputStream gzipIn = new GZIPInputStream(new BufferedInputStream(fileIn));
			// 构建TarArchiveInputStream字节输入流对象
			in = new ArchiveStreamFactory().createArchiveInputStream("tar", gzipIn);

			String outFileName = getFileName(pathname);

			bis = new BufferedInputStream(in);
			// 遍历压缩文件，解压之后保存为新的文件
			TarArchiveEntry entry = (TarArchiveEntry) in.getNextEntry();
			while (entry != null) {
				String name = entry.getName();
				String[] names = name.split("/");
				fileName = new StringBuilder(outFileName);
				for (String s : names) {
					fileName.append(SP).append(s);
				}
				checkInsideDir(outFileName, fileName.toString(), name);
				// Folder entries are skipped.
				if (name.endsWith("/")) {
					//持续遍历
				} else {
					// 创建文件

					File file = FileUtil.mkFile(fileName.toString(), "");


					if(file.getName().endsWith(".proto")) {
						String protoPathName = ProjectConfig.PROTO_OUT_TEMP_PATH+serveName+SP+file.getName();
						File protoOutFile = new File(protoPathName);
						FileUtil.mkFile(protoPathName,"");
						bos = new BufferedOutputStream(new FileOutputStream(protoOutFile));
						int b = 0;
						while ((b = bis.read()) != -1) {
							bos.write(b);
						}
						bos.flush();
						bos.close();
					}
				}
				entry = (TarArchiveEntry) in.getNextEntry();
			}

			log.info("解压文件完成！");
		} catch (FileNotFoundException e) {
			log.error("文件不存在异常！", e);
			return "";
		} catch (IOException e) {
			log.error("IO异常！", e);
			return "";
		} catch (ArchiveException e) {
			log.error("存储异常！", e);
			return "";
		} finally {
			IOUtils.closeQuietly(bis);
			IOUtils.closeQuietly(bos);
			IOUtils.closeQuietly(fileIn);
		}
		// Returns the shared temp root rather than the per-service folder; an empty string means
		// failure.
		return ProjectConfig.PROTO_OUT_TEMP_PATH;
	}

	/**
	 * 校验压缩包条目的解压路径位于解压目录之内
	 */
	private static void checkInsideDir(String baseDir, String path, String entryName) throws IOException {
		// Canonical paths resolve .. and symbolic links before the prefix test, and
		// Path.startsWith compares whole name elements, so /d/x2 does not count as inside /d/x.
		File base = new File(baseDir).getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		if (!target.toPath().startsWith(base.toPath())) {
			throw new IOException("解压路径超出目标目录：" + entryName);
		}
	}

	 /**
	  * 获取文件路径（不包含拓展名）
	  */
	public static String getFileName(String f) {
		String fname = "";
		int i = f.lastIndexOf('.');
		if (i > 0 && i < f.length() - 1) {
			// For /d/idl/svc-idl.tar.gz the last dot is the one before gz, and cutting four more
			// characters removes .tar, giving /d/idl/svc-idl; callers check the .tar.gz suffix
			// first, and a path with no dot or a trailing dot gives an empty string.
			fname = f.substring(0, i - 4);
		}
		return fname;
	} 

}
