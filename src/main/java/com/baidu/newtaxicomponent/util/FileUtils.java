package com.baidu.newtaxicomponent.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 类说明：文件读写工具类。写入时创建缺少的父目录
 */
public class FileUtils {

	public static void writeText(String path, String text) {
		writeBytes(path, text.getBytes(StandardCharsets.UTF_8));
	}

	/** 文件不存在或读取失败时返回null */
	public static String readText(String path) {
		try {
			return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	public static boolean writeBytes(String path, byte[] data) {
		try {
			Files.write(createFile(path).toPath(), data);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** 创建父目录并返回文件对象，不抛出异常 */
	public static File createFile(String path) {
		File file = new File(path);
		file.getParentFile().mkdirs();
		return file;
	}

	public static boolean fileExists(String path) {
		return new File(path).exists();
	}
}
