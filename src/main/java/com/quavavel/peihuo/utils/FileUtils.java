/*
 * Static helpers that delete a directory tree and read a file's size.
 */
package com.quavavel.peihuo.utils;

import java.io.File;

/**
 * 文件工具
 */
public class FileUtils {

	/**
	 * 删除目录及其中的所有文件
	 */
	public static boolean deleteDirectory(String path) {
		File dir = new File(path);
		// Null when the path is missing or is not a directory. A plain file then skips the loop
		// and is deleted on its own below.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					deleteDirectory(file.getPath());
				} else {
					file.delete();
				}
			}
		}
		// The result reflects only this last delete, which fails if any child could not be
		// removed.
		return dir.delete();
	}

	/**
	 * 文件长度，文件不存在时为 0
	 */
	public static long getFileLength(String path) {
		return new File(path).length();
	}
}
