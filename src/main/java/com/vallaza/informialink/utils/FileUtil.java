/*
 * Helpers that resolve the folder where a content repository keeps its files and test whether a
 * repository is configured as a plain file-system store.
 */
package com.vallaza.informialink.utils;

import com.vallaza.informialink.appservices.ContentRepositoryRegistry;
import com.vallaza.informialink.store.Repository;
import com.vallaza.informialink.store.RepositoryConfig;

import java.io.File;
import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

public class FileUtil {
	
	public static String getFileSystemLocationFolder( Connection connection, String contRep) 
	{	//Get the File System location based on the contentRepository
		//contRep is the repository name
		
		String tempDir = ContentRepositoryRegistry.getLocation(connection, contRep);		
		
		// An empty location means the registry has none for this repository, so the JVM temp
		// directory is used. Otherwise both kinds of slash become the platform separator, so on
		// Windows "data/rep1" becomes "data\rep1".
		if (!tempDir.equals("")) {
			tempDir =tempDir.replace('/', File.separatorChar);
			tempDir = tempDir.replace("\\", File.separator);
		} else {
			tempDir = System.getProperty("java.io.tmpdir");
		}
		
		return tempDir; 
	}
	
	public static boolean isOnlyFileSystem(HttpServletRequest request, String contRep)
	{
		try{
		   // The configuration is parsed again on every call; an unknown repository name yields
		   // null, and the exception that follows is caught and returns false.
		   RepositoryConfig rc = new RepositoryConfig().getInstance(request.getSession().getServletContext());
		   Repository repo	   = rc.getRepository(contRep);
		   
		   // If adapter = File system then try return true otherwise false
		   String storageType = repo.getStorageType(); 
		   System.out.println("user--debug--host:" + storageType + "--contRep:" + contRep + "--repo:" + repo);
		   // The match is case-insensitive, so "filesystem" also counts.
		   if( null != storageType && storageType.equalsIgnoreCase("FileSystem") )
			   return	true;
		   else
		   	   return	false;
		}
		catch (Exception ex){
		   return	false;
		}
	}

}
