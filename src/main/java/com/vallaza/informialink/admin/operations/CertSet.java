/*
 * Replaces the certificate set of a content repository from a text body in the line format CertGet
 * prints. The whole body is read and split into lines, and each line is split into ';'-separated
 * fields. The keyInfo ids it names are collected, and the lines are sorted into an active group
 * and an inactive group. Every stored id of the repository that the body does not name is then
 * deleted. If the repository had any certificates, the first group is activated after
 * addAssosProfile and the second is deactivated, both through processCertificate.
 */
package com.vallaza.informialink.admin.operations;

import com.vallaza.informialink.admin.common.CertificateInterface;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class CertSet 
                implements ContentRepAdminOperation {
  static Logger logger = Logger.getLogger(CertSet.class);
  CertificateInterface ci = null;
  
  public CertSet() {
  }

  public void init() throws ServletException {
    System.out.println("INIT FROM " + getClass().getName());
  }

  public void processRequest(HttpServletRequest request, HttpServletResponse response)
          throws ServletException, IOException, NullPointerException {
    int length = request.getContentLength();
    // A body of unknown or zero length does nothing and leaves the status unchanged.
    if (length > 0) {
      Connection connection = (Connection) request.getAttribute("connection");
      Integer iPlatformId = (Integer)  request.getAttribute("platformId");
      logger.info("Platform Id : " + iPlatformId);
      String sContRep = request.getParameter("contRep");
      // the folder of the repositories' PSE files, where SecurityFilter reads them
      String sSecurityPath = System.getProperty("user.dir") + File.separator + "security";
      logger.info("Security File Path : " + sSecurityPath);
      if (ci == null) {
        this.ci = new CertificateInterface();
      }
      this.ci.setConnection(connection);
      ServletInputStream sis = request.getInputStream();
      int read = 0, off = 0;
      byte[] b = new byte[length];
      // read the body in chunks of at most 100 bytes
      while (off < length && (read = sis.read(b, off, Math.min(100, length - off))) > -1) {
        off += read;
      }
      Vector<String> certificateIds = new Vector<String>();
      // The bytes are decoded with the platform default charset; split drops trailing empty
      // strings, so a final '\n' adds no line.
      String[] sCert = (new String(b)).split("\n");
      String[] sCertProp = null;
      ArrayList alActive = new ArrayList();
      ArrayList alNotActive = new ArrayList();
      boolean bActive = true;
      for (int i = 0; i  < sCert.length; i++) {
        sCertProp = sCert[i].split(";");
        // A sixth field such as keyInfo="42" gives the id 42: the text after '=' with the quotes
        // removed.
        if (sCertProp.length > 5)
          certificateIds.add(sCertProp[5].split("=")[1].replace("\"",""));
        if (sCertProp != null) {
          // Multi-field lines go to alActive until the first one-field line, such as a blank line
          // between groups. After that, bActive stays false and every later multi-field line goes
          // to alNotActive. With a certificate line, a blank line and a second certificate line,
          // the first is active and the second inactive.
          if (sCertProp.length > 1 && bActive) {
            alActive.add(sCertProp);
          } else if (sCertProp.length == 1) {
            bActive = false;
          }
          if (sCertProp.length > 1 && !bActive) {
            alNotActive.add(sCertProp);
          }
        }
      }
      // The map's values are the stored ids compared with the body's ids; any value the body does
      // not list is deleted.
      HashMap hCert = this.ci.getAllCertificateIds(sContRep);
      Iterator i = hCert.values().iterator();
      String key = "";
      while (i.hasNext()) {
        key = i.next().toString();
        if (!certificateIds.contains(key))
          this.ci.deleteCertificate(key);
      }
      if (hCert.size() > 0) {
        if (alActive.size() > 0) {
          ci.addAssosProfile(sSecurityPath, sContRep);
          processCertificate(alActive, hCert, sSecurityPath, true);
        }
        if (alNotActive.size() > 0) {
          processCertificate(alNotActive, hCert, sSecurityPath, false);
        }
      }
    }
  }
  
  private void processCertificate(ArrayList alCert, HashMap hCert, 
                                  String sSecurityPath, boolean bActivate) {
    String sCert_id = null;
    if (ci != null) {
      String[] sBuf = null;
      final int iIndx = 5;
      for (int i = 0; i < alCert.size(); i++) {
         sBuf = (String[])alCert.get(i); 
        if (sBuf != null && sBuf.length > iIndx) {
          // Here the quotes are kept, so the key looked up in hCert is the text after '=' exactly
          // as sent; a key not in the map skips the line.
          sCert_id = sBuf[iIndx].split("=")[1];
          sCert_id = (String)hCert.get(sCert_id);
          if (sCert_id != null) {
            if (bActivate)
              ci.activateCert(sSecurityPath, sCert_id);
            else
              ci.deactivateCert(sSecurityPath, sCert_id);
          }
        }
      }
    }
  }
}
