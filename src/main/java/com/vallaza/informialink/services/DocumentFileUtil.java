/*
 * Copies request bodies or arbitrary streams into files or output streams. It also maps a content
 * type to a file extension through the ArchiveUtil key/value bundle and finds a file in a
 * directory by name prefix. writeDocument and the HttpServletRequest overload both funnel into
 * writeDocumentAsStream(String, InputStream), which performs the actual file copy.
 */
package com.vallaza.informialink.services;

import com.vallaza.informialink.appservices.ArchiveUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SyncFailedException;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DocumentFileUtil {
	private static Logger logger = Logger.getLogger(DocumentFileUtil.class);
	/**
	 * Matches any single one of the characters \ / ? : * " > < | anywhere in a string; the
	 * case-insensitive flag has no effect on these characters.
	 */
	public static Pattern excludeFileExtensions = Pattern.compile("[\\/?:*\"><|]", Pattern.CASE_INSENSITIVE);

	
	public static void writeDocument( String filename, HttpServletRequest request) throws IOException{
		logger.info("DocumentFileUtil,writeDocument");
		writeDocumentAsStream(filename,request);
		logger.info("DocumentFileUtil,writeDocument");
	}
	
	 /**
	  * Discards the first contentLength bytes of the stream and writes everything after them to
	  * filePath. For example, with contentLength 100 on a 250-byte stream the file holds 150
	  * bytes; if the stream ends sooner, the file is created empty. Both streams are closed at the
	  * end.
	  */
	 public static void writeDocumentAsDataInputStream (InputStream inputStream, int contentLength ,  String contentType, String filePath) throws IOException {
		 logger.info("DocumentFileUtil,writeDocumentAsDataInputStream");
		 logger.info("writeDocumentAsDataInputStream, contentType = " + contentType);
		 
		 DataInputStream dis = new DataInputStream(inputStream);
		 
		 //read past the first contentLength bytes of the stream
		
		 int formDataLength = contentLength;
		 byte dataBytes[] = new byte[6000];
		 int byteRead = 0;
		 int totalBytesRead = 0;
		 while (totalBytesRead < formDataLength) {
			 // The read size is capped at the bytes still to skip, so no byte of the part to be
			 // stored is consumed by this loop.
			 byteRead = dis.read(dataBytes, 0, Math.min(dataBytes.length, formDataLength - totalBytesRead)); 
			 if (byteRead < 0) {
				 break;
			 }
			 totalBytesRead = totalBytesRead + byteRead;
		 }
		 
		 /**Creating the file with a DataOutputStream */
        DataOutputStream dos=new DataOutputStream(new FileOutputStream(filePath));
           
         /**Writing the remaining stream data to the created file*/
        int i=-1;
        // Remaining data is copied one byte at a time until end of stream, and dos.size() below
        // reports the byte count written.
        while((i=dis.read())!=-1){
        	dos.writeByte(i);
        }
              
        logger.info("Stored file Size: " + String.valueOf(dos.size()));
        
        
        /**Closing input and output streams */
		dos.close();
        dis.close();
        logger.info("DocumentFileUtil,1 writeDocumentAsDataInputStream");
	    
	 }
	
	/**
	 * Copies the stream until it ends and then calls sync so the data reaches the storage device
	 * before close. A sync failure is only logged. The input stream is left open for the caller.
	 */
	public static void writeDocumentAsStream( String filename, InputStream inputStream) throws FileNotFoundException, IOException{
		logger.info("DocumentFileUtil,writeDocumentAsStream");
		logger.info(filename);
		byte[] buffer = new byte[6000];
		int bytesRead;
		
		FileOutputStream fos = new FileOutputStream(filename);
		while ((bytesRead = inputStream.read(buffer)) > -1) {
			fos.write(buffer, 0, bytesRead);
		}
		FileDescriptor desc = fos.getFD();
		try {
			desc.sync();
		} catch (SyncFailedException e) {
			e.printStackTrace();
			logger.log(Level.FATAL,e);
		}
		fos.close();
		logger.info("DocumentFileUtil,1 writeDocumentAsStream");
	}
	
	/**
	 * Closes the output stream it is given but not the input stream.
	 */
	public static void writeDocumentAsStream( OutputStream os, InputStream inputStream) throws FileNotFoundException, IOException{
		logger.info("DocumentFileUtil,2 writeDocumentAsStream");
		byte[] buffer = new byte[6000];
		int bytesRead;
		
		while ((bytesRead = inputStream.read(buffer)) > -1) {
			os.write(buffer, 0, bytesRead);
		}
		os.close();
		logger.info("DocumentFileUtil,2 writeDocumentAsStream");
	}
	
	public static void writeDocumentAsStream( String filename, HttpServletRequest request) throws  IOException{
		logger.info("DocumentFileUtil,3 writeDocumentAsStream");
		ServletInputStream sis = request.getInputStream();
		writeDocumentAsStream(filename, sis);
		logger.info("DocumentFileUtil,3 writeDocumentAsStream");
	}
	
	/**
	 * Walks every ArchiveUtil key and compares its value, trimmed and lowercased, with the
	 * trimmed, lowercased content type. On a match, the text after the first '.' in the key
	 * becomes the extension; for example, key "ext.pdf" with value "application/pdf" yields "pdf".
	 * If the key has no dot after its first character, the matched value itself is returned. A
	 * null or blank type or no match yields "txt".
	 */
	public static String retrieveFileExtension(String sContentType){
		logger.info("DocumentFileUtil,3 retrieveFileExtension");
		String sExt = null;
		String sKey = null;
		Enumeration<String> e = null;
		try{
			logger.info("Retrieving File Extension from resource bundle");
			if(sContentType != null && sContentType.trim().length() > 0){
				e = ArchiveUtil.getKeys();
				while(e.hasMoreElements()){
					sKey = e.nextElement();
					sExt = ArchiveUtil.getValueForKeyForApp(sKey);
					if(sExt.toLowerCase().trim().equals(sContentType != null ?sContentType.toLowerCase().trim():null)){
						if(sKey.indexOf('.') > 0){
							sExt = sKey.substring(sKey.indexOf('.')+ 1, sKey.length());
						}
						break;
					}else{
						sExt = null;
					}
				}
			}
		}catch(Exception ex){
			ex.printStackTrace(System.out);
			logger.log(Level.FATAL,ex);
		}
		logger.info("DocumentFileUtil,retrieveFileExtension");
		return sExt != null? sExt:"txt";
	}
	
	/**
	 * Returns the absolute path of an entry whose name starts with sPattern, or null when there is
	 * none or listFiles returns null because the path is not a readable directory. Subdirectories
	 * also pass the filter, and an empty prefix matches every entry.
	 */
	public static String getAbsoluteFilePath(String sDirectoryPath, final String sPattern){
		logger.info("DocumentFileUtil,getAbsoluteFilePath");
		logger.info(sDirectoryPath);
		logger.info(sPattern);
		File dir = new File(sDirectoryPath);

		  FileFilter fileFilter = new FileFilter() {
		    @Override
		    public boolean accept(File file) {
		      return file.getName().startsWith(sPattern);
		    }
		  };

		  File[] files = dir.listFiles(fileFilter);
		  
		  if(files != null){
			  if(files.length <= 0){
				  logger.info("DocumentFileUtil,getAbsoluteFilePath - return null");
				  return null;
			  } else {
				  // With several matches, only a log line is written and the first array element
				  // is returned, in the order listFiles produced.
				  if(files.length > 1){
					  logger.info(Level.ERROR + "Warning: Multiple files found in the folder {0}"+ sDirectoryPath);
				  }
				  logger.info("DocumentFileUtilgetAbsoluteFilePath - return file path");
				  return files[0].getAbsolutePath();
			  }
		  } else {
			  return null;

		  }
	}
}
