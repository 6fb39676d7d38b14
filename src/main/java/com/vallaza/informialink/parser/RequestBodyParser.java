/*
 * Reads exactly the declared content length of the request body, decodes it with the platform
 * default charset, and turns each newline-separated "key=value" line into a trimmed map entry.
 */
package com.vallaza.informialink.parser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

public class RequestBodyParser {
	/**
	 * Returns null when the content length is zero, unknown (-1) or negative. On IOException the
	 * empty or partly filled map is returned.
	 */
	public static Map<String, String> getDataFrmReqBody(HttpServletRequest request) {
		Map<String, String> hMap = null;
		int length = request.getContentLength();
	    if (length > 0) 
	    {
	        try {
	        	hMap = new HashMap<String, String>();
	            ServletInputStream sis = request.getInputStream();
	            int read = 0, off=0;
	            byte[] chunk = new byte[100];
	            ByteArrayOutputStream bos = new ByteArrayOutputStream();
	            // Each read is capped at the bytes still owed, so nothing beyond the declared
	            // length is consumed; a premature end of stream stops the loop.
	            while (off < length && (read = sis.read(chunk, 0, Math.min(chunk.length, length - off))) > -1){
	              bos.write(chunk, 0, read);
	              off += read;
	            }
	            String s = new String(bos.toByteArray());
	            String[] sData = s.split("\n");
	            String[] sField = null;
	            if(sData != null){
	            	for(int i=0;i<sData.length;i++) {
	            		if(sData[i] != null && sData.length > 0) {
		            		sField = sData[i].split("=");
		            		// Only lines with exactly one '=' are kept, so "a=b=c" and "a" are
		            		// dropped. A repeated key keeps its last value.
		            		if(sField != null && sField.length == 2) {
		            			hMap.put(sField[0].trim(), sField[1].trim());
		            		}
	            		}
	            	}
	            }
	        } catch (IOException ex) {
	        	ex.printStackTrace(System.out);
	        }
	    }
	    return(hMap);
	}
}
