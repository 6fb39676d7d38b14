/*
 * Checks a request's secKey against the message that MessageGenerator builds from the request's
 * signed parameters. The key is Base64-decoded, the message is encoded through SSF, and the
 * signature is verified with a .pse file named after the contRep parameter. That file is looked up
 * in a security folder under the working directory.
 */
package com.vallaza.informialink.utils;

import archivelink.utils.SSF;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;

public class SecurityFilter
{
    static SSF ssf = new SSF();
    static Base64 decoder = new Base64();      
    /**
     * Set lazily on first use and shared by all instances.
     */
    private static String security;       
    
    /**
     * Returns true when the request must be rejected.
     */
    public boolean wrongSecKey(HttpServletRequest request)
    {         
        String message = MessageGenerator.getMessage(request);
        // An empty message means the query has no secKey or names no known function, so the
        // request passes without a check.
        if ("".equals(message)) return false;
  
        if (security == null)
            security = System.getProperty("user.dir") + File.separator + "security"+ File.separator;
  
        try
        {
            String secKey = request.getParameter("secKey");
            byte[] secKeyBytes = secKey.getBytes();
            System.out.println("secFilter arr:" + secKeyBytes);
            byte[] secKeyDecoded = decoder.decode(secKeyBytes);
            System.out.println("secFilter secKeyDecoded:" + secKeyDecoded);
                  
            byte[] encoded = SSF.SsfEncode(message.getBytes());
            System.out.println("secFilter encoded:" + encoded);
            // For contRep "a1" this gives the security folder followed by "A1.pse".
            String psePath = security+request.getParameter("contRep").toUpperCase()+".pse";
            System.out.println("secFilter pab:" + psePath);
            // Only a return value of zero from the verifier counts as verified.
            boolean verified = SSF.SsfVerifySignature(secKeyDecoded,encoded,psePath,"XXX") == 0;
            System.out.println("secFilter test:" + verified);           
            return !verified;
        }
        catch (Exception ex)
        {
            // Any failure, such as a missing secKey or contRep parameter, is treated as a wrong
            // key.
            ex.printStackTrace();
            return true;
        }
    }
}
