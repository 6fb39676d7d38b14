package com.vallaza.informialink.utils;

import com.vallaza.informialink.appservices.ArchiveUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * This class can be used to generate the information that has to be signed
 * and included in the secKey.
 *
 */
public class MessageGenerator {
	private static Logger logger = Logger.getLogger(ArchiveUtil.LOG_ID_ARCVLNK_UTL);

	
	static Vector v1 = new Vector();
	static Vector v2 = new Vector();
	static Vector v3 = new Vector();
	static Vector v4 = new Vector();
	static Vector v5 = new Vector();
	static Vector v6 = new Vector();
	static Vector v7 = new Vector();
	static Hashtable mapping = new Hashtable();
	static Vector allowedOperations= new Vector();
	static Vector allowedJSP= new Vector();
	
	static 
	{
		logger.finer("Assigning values to vectors..");
		
		allowedJSP.addElement("listAdmin.jsp");
		allowedJSP.addElement("contentRepositoryAdmin.jsp");
		allowedJSP.addElement("login.jsp");
		allowedJSP.addElement("main.jsp");
		allowedJSP.addElement("addContentRep.jsp");

		
		String s[]={"search.GET", "attrSearch.GET", "info.GET", "get.GET", "docGet.GET"};
		allowedOperations.addElement("serverInfo.GET");
		allowedOperations.addElement("putCert.PUT");
		allowedOperations.addElement("adminContRep.GET");
		allowedOperations.addElement("adminContRep.PUT");	
		//Definition of request admin functions		
		//Values for SEARCH, GET
		v1.addElement("contRep");
		v1.addElement("docId");
		v1.addElement("accessMode");
		v1.addElement("authId");
		v1.addElement("expiration");
		
		//Fill HashTable for mapping functions to parameters of Request Admin
		for (int i=0; i<s.length; i++)
			addMapping(s[i], v1);
		
		//Values  for CREATE, CREATE_COMP_FROM_FILE
		s= new String[] {"create.PUT","append.PUT"};
		v2.addElement("contRep");
		v2.addElement("compId");
		v2.addElement("docId");
		v2.addElement("docProt");
		v2.addElement("accessMode");
		v2.addElement("authId");
		v2.addElement("expiration");
		
		for (int i=0; i<s.length; i++)
			addMapping(s[i], v2);
		
		//Values for CREATE_DOC_FROM_FILE, CREATE_MULTIPLE
		s= new String[] {"create.POST", "mCreate.POST"};
		v3.addElement("contRep");
		v3.addElement("docId");
		v3.addElement("docProt");
		v3.addElement("accessMode");
		v3.addElement("authId");
		v3.addElement("expiration");
		
		for (int i=0; i<s.length; i++)
			addMapping(s[i], v3);
		
		//Values for UPDATE Document Component
		v4.addElement("contRep");
		v4.addElement("compId");
		v4.addElement("docId");
		v4.addElement("accessMode");
		v4.addElement("authId");
		v4.addElement("expiration");
		
		addMapping("update.PUT",v4);
		
		//Values for post to UPDATE Document
		v5.addElement("contRep");
		v5.addElement("docId");
		v5.addElement("accessMode");
		v5.addElement("authId");
		v5.addElement("expiration");

		addMapping("update.POST", v5);
		
		//Values for DELETE Document Component
		v6.addElement("contRep");
		v6.addElement("docId");
		v6.addElement("compId");
		v6.addElement("accessMode");
		v6.addElement("authId");
		v6.addElement("expiration");

		addMapping("delete.GET", v6);

		//Values to Add a Content Repository
		v7.addElement("ContRepLocation");

		addMapping("adminContRep.PUT", v7);
		
	}
	
	/**
	 * Add Paramater for Request to the Mapping
	 * @param s
	 * @param o
	 */
	private static void addMapping(String s, Object o) {
		mapping.put(s,o);
		allowedOperations.addElement(s);
	}	

	public static boolean validFunction(HttpServletRequest request) {
	    String function = getServletOperation(request);
	    return (mapping.containsKey(function) || allowedOperations.contains(function) || allowedJSP.contains(function));
	}
	

	/**
	 * Compute the functions which are part of the request path.
	 * @param request
	 * @return
	 */
	public static String getServletOperation(HttpServletRequest request) {
		logger.entering(MessageGenerator.class.getName(), "getServletOperation");
	  
		String qs= request.getQueryString();
		String uri = request.getRequestURI();
		int position;
		
		if (uri !=null && uri.indexOf(".jsp") > -1)
		    return uri.substring(request.getContextPath().length()+1);
		
		if (qs == null) return "";
		
		if ((position= qs.indexOf("&")) == -1) return "";
		  
		String function= qs.substring(0, position);
		function= function + "." + request.getMethod();
		logger.entering(MessageGenerator.class.getName(), "getServletOperation - return " + function);
		return function;
	}	
	
	/**
	 * This method returns the message that has to be signed and included in the secKey 
	 * @param request
	 * @return
	 */
	public static String getMessage(HttpServletRequest request) 
	{
		logger.entering(MessageGenerator.class.getName(), "getMessage");
			
		request.getQueryString();		
		StringBuffer sb= new StringBuffer();
		  
		Map map= request.getParameterMap();
		String qs= request.getQueryString();	  
		if (qs != null && qs.indexOf("secKey") != -1)
		{
		    String function= request.getRequestURL().substring(request.getRequestURL().lastIndexOf("/")+1).trim();
			function= function + "." + request.getMethod();

			// Match the function to the HashTable that contains parameters for this request       
			Vector names= (Vector)mapping.get(function);
			// a URL that ends with the servlet's name names the function in its first token
			if (names==null)
				names= (Vector)mapping.get(getServletOperation(request));
			if (names==null)
				return "";
			
			StringTokenizer st = new StringTokenizer(qs,"&");
			while (st.hasMoreTokens()) 
			{
				String s = (String)st.nextElement();
				if (s.indexOf("=") == -1) continue;
				String name = s.substring(0,s.indexOf("="));
				if (names.contains(name))
				{
					String value = s.substring(s.indexOf("=") + 1);
					sb.append(value);
				}					
			}
			logger.exiting(MessageGenerator.class.getName(), "getServletOperation - return " + sb.toString());
			return sb.toString();
		} else
			return "";
	}
	
	public static boolean isDbFunction(HttpServletRequest request)
	{
	    
	    String function = getServletOperation(request);
	    return (mapping.containsKey(function) || allowedOperations.contains(function));
	}
	
}
