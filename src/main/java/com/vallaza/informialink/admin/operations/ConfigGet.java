/*
 * Returns one content repository's settings as key=value lines. The record is read by name, then
 * ContRepDescription, DefaultDocProt, ContentStorageHost, ContRepLocation and StorageDeviceName
 * are written. These are the keys ConfigSet reads from its body, apart from ContentStorageHost. An
 * unknown name gives 404 and a database error 500.
 */
package com.vallaza.informialink.admin.operations;

import com.vallaza.informialink.admin.common.ContentRepositoryInterface;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ConfigGet 
                implements ContentRepAdminOperation {
  Logger logger = Logger.getLogger(ConfigGet.class);
  public ConfigGet() {
  }

  public void init() throws ServletException {
    logger.info("INIT FROM " + getClass().getName());
  }

  public void processRequest(HttpServletRequest request, HttpServletResponse response)
          throws ServletException, IOException, NullPointerException {
    String sPVersion;
    // A new ContentRepositoryInterface is made for each request, so nothing is kept between calls.
    ContentRepositoryInterface cri = null;
    if (cri == null) {
      cri = new ContentRepositoryInterface();
    }
    cri.setConnection((Connection) request.getAttribute("connection"));
    cri.setPlatformId((Integer) request.getAttribute("platformId"));
    try {
      String sContRep = request.getParameter("contRep");
      sPVersion = request.getParameter("pVersion");
      logger.info(getClass().getName() + ", sPVersion:" + sPVersion);
      // The whole text is built before anything is written, so if getLocalHost fails nothing is
      // sent and the status stays as it was.
      StringBuffer sb = new StringBuffer();
      cri.readRecord("WHERE NAME ='" + sqlLiteral(sContRep) + "'");
      if (cri.getField(ContentRepositoryInterface.CONTREPID) >= 0L) {
        PrintWriter out = response.getWriter();
        sb.append("ContRepDescription=" + cri.getField(ContentRepositoryInterface.DESCRIPTION) + "\n");
        sb.append("DefaultDocProt=" + cri.getField(ContentRepositoryInterface.DEFAULTDOCPROT) + "\n");
        // The host is this server's own IP address, not a value from the record.
        sb.append("ContentStorageHost=" + InetAddress.getLocalHost().getHostAddress() + "\n");
        sb.append("ContRepLocation=" + cri.getField(ContentRepositoryInterface.LOCATION) + "\n");
        // The last line has no trailing newline.
        sb.append("StorageDeviceName=" + cri.getField(ContentRepositoryInterface.STORAGE));
        logger.info(getClass().getName() + "," + sb.toString());
        out.print(sb.toString());
        response.setStatus(HttpServletResponse.SC_OK);
      } else {
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
      }
    } catch (UnknownHostException ex) {
      ex.printStackTrace(System.out);
    } catch (SQLException ex) {
      ex.printStackTrace(System.out);
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Doubles single quotes so the name stays inside the quoted literal: O'Hara becomes O''Hara.
   */
  private static String sqlLiteral(String value) {
    return value == null ? null : value.replace("'", "''");
  }
}
