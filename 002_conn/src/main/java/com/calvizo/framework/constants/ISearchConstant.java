package com.calvizo.framework.constants;

import java.io.File;

/**
 * 检索相关常量
 */
public interface ISearchConstant {

	/**
	 * @Fields WEB_CON_PATH 配置文件(jdbc.properties)所在的classpath根目录，以分隔符结尾，如 WEB-INF/classes/
	 */
	String WEB_CON_PATH = new File(ISearchConstant.class.getResource("/jdbc.properties").getPath()).getParent() + File.separator;
}
