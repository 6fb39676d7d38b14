package com.vallaza.informialink.utils;

import com.vallaza.informialink.appservices.ArchiveUtil;

import java.util.Hashtable;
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

	
	static Vector readParameters = new Vector();
	static Vector createParameters = new Vector();
	static Vector createDocumentParameters = new Vector();
	static Vector updateComponentParameters = new Vector();
	static Vector updateDocumentParameters = new Vector();
	static Vector deleteParameters = new Vector();
	static Vector adminParameters = new Vector();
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

		
		String operations[]={"search.GET", "attrSearch.GET", "info.GET", "get.GET", "docGet.GET"};
		allowedOperations.addElement("serverInfo.GET");
		allowedOperations.addElement("putCert.PUT");
		allowedOperations.addElement("adminContRep.GET");
		allowedOperations.addElement("adminContRep.PUT");	
		//Definition of request admin functions		
		//Values for SEARCH, GET
		readParameters.addElement("contRep");
		readParameters.addElement("docId");
		readParameters.addElement("accessMode");
		readParameters.addElement("authId");
		readParameters.addElement("expiration");
		
		//Fill HashTable for mapping functions to parameters of Request Admin
		for (int i=0; i<operations.length; i++)
			addMapping(operations[i], readParameters);
		
		//Values  for CREATE, CREATE_COMP_FROM_FILE
		operations= new String[] {"create.PUT","append.PUT"};
		createParameters.addElement("contRep");
		createParameters.addElement("compId");
		createParameters.addElement("docId");
		createParameters.addElement("docProt");
		createParameters.addElement("accessMode");
		createParameters.addElement("authId");
		createParameters.addElement("expiration");
		
		for (int i=0; i<operations.length; i++)
			addMapping(operations[i], createParameters);
		
		//Values for CREATE_DOC_FROM_FILE, CREATE_MULTIPLE
		operations= new String[] {"create.POST", "mCreate.POST"};
		createDocumentParameters.addElement("contRep");
		createDocumentParameters.addElement("docId");
		createDocumentParameters.addElement("docProt");
		createDocumentParameters.addElement("accessMode");
		createDocumentParameters.addElement("authId");
		createDocumentParameters.addElement("expiration");
		
		for (int i=0; i<operations.length; i++)
			addMapping(operations[i], createDocumentParameters);
		
		//Values for UPDATE Document Component
		updateComponentParameters.addElement("contRep");
		updateComponentParameters.addElement("compId");
		updateComponentParameters.addElement("docId");
		updateComponentParameters.addElement("accessMode");
		updateComponentParameters.addElement("authId");
		updateComponentParameters.addElement("expiration");
		
		addMapping("update.PUT",updateComponentParameters);
		
		//Values for post to UPDATE Document
		updateDocumentParameters.addElement("contRep");
		updateDocumentParameters.addElement("docId");
		updateDocumentParameters.addElement("accessMode");
		updateDocumentParameters.addElement("authId");
		updateDocumentParameters.addElement("expiration");

		addMapping("update.POST", updateDocumentParameters);
		
		//Values for DELETE Document Component
		deleteParameters.addElement("contRep");
		deleteParameters.addElement("docId");
		deleteParameters.addElement("compId");
		deleteParameters.addElement("accessMode");
		deleteParameters.addElement("authId");
		deleteParameters.addElement("expiration");

		addMapping("delete.GET", deleteParameters);

		//Values to Add a Content Repository
		adminParameters.addElement("ContRepLocation");

		addMapping("adminContRep.PUT", adminParameters);
		
	}
	
	/**
	 * Add Paramater for Request to the Mapping
	 * @param operation
	 * @param parameters
	 */
	private static void addMapping(String operation, Object parameters) {
		mapping.put(operation,parameters);
		allowedOperations.addElement(operation);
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
			
		StringBuffer sb= new StringBuffer();
		  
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
				String pair = st.nextToken();
				if (pair.indexOf("=") == -1) continue;
				String name = pair.substring(0,pair.indexOf("="));
				if (names.contains(name))
				{
					String value = pair.substring(pair.indexOf("=") + 1);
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
