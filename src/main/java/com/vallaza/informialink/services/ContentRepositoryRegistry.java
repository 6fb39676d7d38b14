/*
 * Static lookups against the IL_CONTENTREP table. getLocation serves NAME-to-LOCATION from a
 * static cache and reloads the cache from the whole table whenever a name is missing. The other
 * methods query the table on every call. SQLExceptions are logged and swallowed, so callers
 * receive defaults instead of errors: "" for getLocation, false for isEV, a possibly empty map for
 * getContentRep and null for getDocProtection.
 */
package com.vallaza.informialink.services;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ContentRepositoryRegistry {
	
	private static  Logger logger = Logger.getLogger(ContentRepositoryRegistry.class);
	
	
	/**
	 * Stays null until the first getLocation call and is replaced with a new table on every cache
	 * miss.
	 */
	private static Hashtable<String, String> registry;
	
	public static String getLocation(Connection connection, String contentRep) {
		logger.info("ContentRepositoryRegistry.class.getName(),getLocation");
		String location = null;
		if((registry != null ) && (registry.containsKey(contentRep))) {
			logger.info("Registry found in HashTable");
			location = registry.get(contentRep).toString();
			return location;
		}
		
		location="";
		// Because a fresh table is built on each miss, a name absent from the database causes a
		// full reload on every call.
		registry = new Hashtable<String, String>();
		
		try {
			Statement statement  = connection.createStatement();
			String SQL="SELECT * FROM IL_CONTENTREP ORDER BY NAME";
			logger.info(SQL);
			ResultSet rs;
			if(statement.execute(SQL)) {
				rs=statement.getResultSet();
				while(rs.next()) {
					location=rs.getString("LOCATION");
					
					// Paths are normalised to end in a separator; for example, "/data/rep" becomes
					// "/data/rep/" on Unix, while "C:\rep\" is left as is.
					if( !location.endsWith("/") && !location.endsWith("\\")){
						location += java.io.File.separator;
					}
					
					logger.info("COntent Rep :" + contentRep);
					// If several rows share a NAME, the row read last wins.
					registry.put(rs.getString("NAME"), location);
				} 
			} 
			statement.close();
			
			if( registry.containsKey(contentRep)) {
				logger.info("ContentRepositoryRegistry.class.getName(),getLocation");
				location = registry.get(contentRep).toString();
				return location;
			}
			
		} catch (SQLException e) {
			logger.log(Level.FATAL, "SQL Exception", e);
			e.printStackTrace();
		}
		
		logger.info("Content Repository not found"); 
		logger.info("ContentRepositoryRegistry.class.getName(),getLocation");
		// Reached when the name is not in the freshly loaded table or an SQLException occurred.
		return "";
	}
	
	 /**
	  * Returns true only when ISEV equals "Y" in any letter case. If several rows match, the last
	  * one decides; with no row the result is false.
	  */
	 public static boolean isEV(Connection connection, String contentRep) {
		 logger.info("ContentRepositoryRegistry.class.getName(),getDocProtection");
		 boolean ev = false;
			try {
				String SQL="SELECT ISEV FROM IL_CONTENTREP WHERE NAME=?";
				logger.info(SQL);
				PreparedStatement statement  = connection.prepareStatement(SQL);
				statement.setString(1, contentRep);
				ResultSet rs;
				if(statement.execute()) {
					rs=statement.getResultSet();
					while(rs.next()) {
					 ev= (rs.getString("ISEV").equalsIgnoreCase("Y"));
					 logger.info("Location : " + ev);
					} 
				} 
				statement.close();
			}catch (SQLException e) {
				logger.log(Level.FATAL, "SQL Exception", e);
				e.printStackTrace();
			}
			logger.info("ContentRepositoryRegistry.class.getName(),getDocProtection");
	        return ev;
	 }
	 
	 /**
	  * Maps each column name to the string value of the first matching row. The result of
	  * rs.next() is not checked, so when no row matches, the column reads happen without a current
	  * row, and any SQLException is logged and the map is returned as filled so far.
	  */
	 public static HashMap<String, String> getContentRep(Connection connection,String contentRep){
	        logger.info("ContentRepositoryRegistry.class.getName(), getDocProtection");
	        HashMap<String, String> crep = new HashMap<String, String>();
	          
	            try {
	                String SQL="SELECT * FROM IL_CONTENTREP WHERE NAME=?";
	                logger.info(SQL);
	                PreparedStatement statement  = connection.prepareStatement(SQL);
	                statement.setString(1, contentRep);
	                ResultSet rs;
	                if(statement.execute()) {
	                     rs=statement.getResultSet();
	                     rs.next();
	                     ResultSetMetaData meta = rs.getMetaData();
	                     for(int i = 1 ; i<= meta.getColumnCount(); i++){
	                         crep.put(meta.getColumnName(i),rs.getString(i));
	                     }
	                }
	                statement.close();
	              
	            }catch (SQLException e) {
	                logger.log(Level.FATAL, "SQL Exception", e);
	                e.printStackTrace();
	            }
	            logger.info("ContentRepositoryRegistry.class.getName(),getDocProtection");
	        return crep;
	    }
	 /**
	  * Returns DEFAULTDOCPROT of the last matching row, or null when no row matches or the query
	  * fails.
	  */
	 public static String getDocProtection(Connection connection, String contentRep) {
		 logger.info("ContentRepositoryRegistry.class.getName(),getDocProtection");
		 String docProtection = null;
			try {
				String SQL="SELECT DEFAULTDOCPROT FROM IL_CONTENTREP WHERE NAME=?";
				logger.info(SQL);
				PreparedStatement statement  = connection.prepareStatement(SQL);
				statement.setString(1, contentRep);
				ResultSet rs;
				if(statement.execute()) {
					rs=statement.getResultSet();
					while(rs.next()) {
					 docProtection=rs.getString("DEFAULTDOCPROT");
					 logger.info("Location : " + docProtection);
					} 
				} 
				statement.close();
			}catch (SQLException e) {
				logger.log(Level.FATAL, "SQL Exception", e);
				e.printStackTrace();
			}
			logger.info("ContentRepositoryRegistry.class.getName(),getDocProtection");
	        return docProtection;
	 }


}
