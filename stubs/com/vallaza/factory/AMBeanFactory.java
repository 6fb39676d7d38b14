// Stand-in for the platform's bean factory (not in this repository): it answers the beans of the
// running Spring context by name. The bean declared in platformweb-servlet.xml fills it when the
// context starts.
package com.vallaza.factory;

import javax.servlet.ServletContext;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.web.context.ServletContextAware;

public class AMBeanFactory implements ApplicationContextAware, ServletContextAware {

	public static String mainPath;

	private static ApplicationContext applicationContext;
	private static ServletContext servletContext;

	public static Object get(String name) {
		return applicationContext.getBean(name);
	}

	public static ServletContext getContext() {
		return servletContext;
	}

	public void setApplicationContext(ApplicationContext context) {
		applicationContext = context;
	}

	public void setServletContext(ServletContext context) {
		servletContext = context;
		mainPath = context.getRealPath("/");
	}
}
