/*
 * Moves a DEFINED content repository to status NEW with an update rather than removing its row.
 * Any other status gives 409, so a RUNNING one must go through ContRepClose first. An unknown name
 * gives 404, and a failed update, null pointer or database error 304; stack traces go to standard
 * error here.
 */
package com.vallaza.informialink.admin.operations;

import com.vallaza.informialink.admin.common.ContentRepositoryInterface;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ContRepDelete 
                implements ContentRepAdminOperation {
  private ContentRepositoryInterface cri = null;

  public ContRepDelete() {
  }

  public void init() throws ServletException {
    System.out.println("INIT FROM " + getClass().getName());
  }

  public void processRequest(HttpServletRequest request, HttpServletResponse response)
          throws ServletException, IOException, NullPointerException {
    try {
      if (this.cri == null) {
        this.cri = new ContentRepositoryInterface();
      }
      this.cri.setConnection((Connection) request.getAttribute("connection"));
      this.cri.setPlatformId((Integer) request.getAttribute("platformId"));
      String sContRep = request.getParameter("contRep");
      // sqlLiteral doubles single quotes; the record found supplies the id and current status.
      this.cri.readRecord("WHERE NAME ='" + sqlLiteral(sContRep) + "'");
      long id = this.cri.getField(ContentRepositoryInterface.CONTREPID);
      if (id >= 0L) {
        String sCurrStat = this.cri.getField(ContentRepositoryInterface.STATUS);
        if (ContentRepositoryInterface.DEFINED.equals(sCurrStat)) {
          // Drops the values loaded by readRecord before the new STATUS is set.
          this.cri.clearFields();
          this.cri.setField(ContentRepositoryInterface.STATUS, ContentRepositoryInterface.NEW);
          // A modifyRecord result of 0 still counts as success.
          if (this.cri.modifyRecord("WHERE CONTENTREP_ID = " + id) >= 0)
            response.setStatus(HttpServletResponse.SC_OK);
          else
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        } else {
          response.setStatus(HttpServletResponse.SC_CONFLICT);
        }
      } else {
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
      }
    } catch (NullPointerException ex) {
      ex.printStackTrace();
      response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
    } catch (SQLException ex) {
      ex.printStackTrace();
      response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
    }
  }

  /**
   * A'B becomes A''B; null returns null and turns into the text null in the query.
   */
  private static String sqlLiteral(String value) {
    return value == null ? null : value.replace("'", "''");
  }
}
