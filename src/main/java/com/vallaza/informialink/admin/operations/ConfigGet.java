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
          throws ServletException, java.io.IOException, NullPointerException {
    String sPVersion;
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
      StringBuffer sb = new StringBuffer();
      cri.readRecord("WHERE NAME ='" + sqlLiteral(sContRep) + "'");
      if (cri.getField(7) >= 0L) {
        PrintWriter out = response.getWriter();
        sb.append("ContRepDescription=" + cri.getField('2') + "\n");
        sb.append("DefaultDocProt=" + cri.getField('4') + "\n");
        sb.append("ContentStorageHost=" + InetAddress.getLocalHost().getHostAddress() + "\n");
        sb.append("ContRepLocation=" + cri.getField('3') + "\n");
        sb.append("StorageDeviceName=" + cri.getField('6'));
        logger.info(getClass().getName() + "," + sb.toString());
        out.print(sb.toString());
        response.setStatus(200);
      } else {
        response.setStatus(404);
      }
    } catch (UnknownHostException ex) {
      ex.printStackTrace(System.out);
    } catch (SQLException ex) {
      ex.printStackTrace(System.out);
      response.setStatus(500);
    }
  }

  private static String sqlLiteral(String value) {
    return value == null ? null : value.replace("'", "''");
  }
}
