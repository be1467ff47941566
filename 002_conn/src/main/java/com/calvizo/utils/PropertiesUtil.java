package com.calvizo.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * properties文件读取工具类
 */
public class PropertiesUtil {

	/**
	 * @Title : read
	 * @Type : PropertiesUtil
	 * @Description : 读取指定路径的properties文件
	 * @param path 文件路径
	 * @return Properties
	 * @throws IOException
	 */
	public static Properties read(String path) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(path)) {
			properties.load(in);
		}
		return properties;
	}
}
