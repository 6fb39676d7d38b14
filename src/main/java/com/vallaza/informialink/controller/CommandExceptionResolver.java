package com.vallaza.informialink.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;

/**
 * Ends a command that throws after it has set an error status with that status, and any other
 * failing command with 500.
 */
public class CommandExceptionResolver implements HandlerExceptionResolver {

	Logger logger = Logger.getLogger(CommandExceptionResolver.class);

	public ModelAndView resolveException(HttpServletRequest request, HttpServletResponse response, Object handler,
			Exception ex) {
		logger.error("command failed: " + request.getRequestURI(), ex);
		if (response.getStatus() < HttpServletResponse.SC_BAD_REQUEST) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		return new ModelAndView();
	}
}
