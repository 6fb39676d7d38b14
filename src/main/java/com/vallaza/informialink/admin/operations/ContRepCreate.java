package com.vallaza.informialink.admin.operations;

import com.vallaza.informialink.admin.common.ContentRepositoryInterface;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ContRepCreate implements ContentRepAdminOperation {
  Logger logger = Logger.getLogger(ContRepCreate.class);
  private ContentRepositoryInterface cri = null;

  public ContRepCreate() {
  }

  public void init() throws ServletException {
    System.out.println("INIT FROM " + getClass().getName());
  }

  public void processRequest(HttpServletRequest request, HttpServletResponse response)
          throws ServletException, java.io.IOException, NullPointerException {
    try {
      if (this.cri == null) {
        this.cri = new ContentRepositoryInterface();
      }
      this.cri.setConnection((Connection) request.getAttribute("connection"));
      this.cri.setPlatformId((Integer) request.getAttribute("platformId"));
      String sContRep = request.getParameter("contRep");
      this.cri.readRecord_Id("WHERE NAME ='" + sqlLiteral(sContRep) + "'");
      long id = this.cri.getField(7);
      if (id >= 0L) {
        this.cri.clearFields();
        this.cri.setField('5', "defined");
        if (this.cri.modifyRecord("WHERE CONTENTREP_ID = " + id) > 0)
          response.setStatus(200);
        else
          response.setStatus(304);
      } else {
          logger.info("CONTENTREP_ID = " + id);
          logger.info("modifyrecord fails!");
        response.setStatus(404);
      }
    } catch (NullPointerException ex) {
      ex.printStackTrace(System.out);
      response.setStatus(304);
    } catch (SQLException ex) {
      ex.printStackTrace(System.out);
      response.setStatus(304);
    }
  }

  private static String sqlLiteral(String value) {
    return value == null ? null : value.replace("'", "''");
  }
}
