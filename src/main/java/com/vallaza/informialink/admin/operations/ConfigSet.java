/*
 * Creates or updates a content repository's settings from a key=value request body.
 * RequestBodyParser parses the body, and the record is looked up by the contRep name. The name and
 * four settings are then set: an existing record (id other than -1) is modified, and a new one is
 * added with status DEFINED. After a successful write the record is read again and its settings
 * are echoed in the response. Status is 200 on update and 201 on insert. An empty body, a failed
 * write, a null pointer or a database error gives 304.
 */
package com.vallaza.informialink.admin.operations;

import com.vallaza.informialink.admin.common.ContentRepositoryInterface;
import com.vallaza.informialink.parser.RequestBodyParser;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConfigSet 
                implements ContentRepAdminOperation {
  private ContentRepositoryInterface cri = null;

  public ConfigSet() {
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
      // Expected keys are ContRepDescription, DefaultDocProt, ContRepLocation and
      // StorageDeviceName, as ConfigGet writes them; a missing key sets its field to null.
      Map<String,String> hData = RequestBodyParser.getDataFrmReqBody(request);
      if (hData.size() > 0) {
        boolean bDoTransmit = false;
        String sContRep = request.getParameter("contRep");
        // Looks up the record by name; getField(CONTREPID) below tells whether one was found.
        this.cri.readRecord_Id("WHERE NAME ='" + sqlLiteral(sContRep) + "'");
        this.cri.setField(ContentRepositoryInterface.NAME,sContRep);
        this.cri.setField(ContentRepositoryInterface.DESCRIPTION, hData.get("ContRepDescription"));
        this.cri.setField(ContentRepositoryInterface.DEFAULTDOCPROT,hData.get("DefaultDocProt"));
        this.cri.setField(ContentRepositoryInterface.LOCATION, hData.get("ContRepLocation"));
        this.cri.setField(ContentRepositoryInterface.STORAGE,hData.get("StorageDeviceName"));
        long id = this.cri.getField(ContentRepositoryInterface.CONTREPID);
          if (id != -1L) {
            // The assignment inside the condition records whether the write succeeded, which
            // decides below whether the settings are echoed.
            if ((bDoTransmit = this.cri.modifyRecord("WHERE CONTENTREP_ID = " + id) >= 0))
              response.setStatus(HttpServletResponse.SC_OK);
            else
              response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
          } else {
            this.cri.setField(ContentRepositoryInterface.STATUS, ContentRepositoryInterface.DEFINED);
            if ((bDoTransmit = this.cri.addRecord() >= 0))
              response.setStatus(HttpServletResponse.SC_CREATED);
            else
              response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
          }
        if (bDoTransmit) {
          // Re-reads the full record so the echo shows what is stored, including STATUS, which the
          // body cannot set.
          this.cri.readRecord("WHERE NAME ='" + sqlLiteral(sContRep) + "'");
          transmitSettings(response.getWriter());
        }
      } else {
        response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
      }
    } catch (NullPointerException ex) {
      ex.printStackTrace(System.out);
      response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
    } catch (SQLException ex) {
      ex.printStackTrace(System.out);
      response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
    }
  }

  /**
   * Writes five lines, without ContRepLocation; if getLocalHost fails, the three lines already
   * printed stay in the body.
   */
  private void transmitSettings(PrintWriter out) {
    try {
      out.print("ContRepDescription=" + this.cri.getField(ContentRepositoryInterface.DESCRIPTION) + "\n");
      out.print("DefaultDocProt=" + this.cri.getField(ContentRepositoryInterface.DEFAULTDOCPROT) + "\n");
      out.print("Status=" + this.cri.getField(ContentRepositoryInterface.STATUS) + "\n");
      out.print("ContentStorageHost=" + InetAddress.getLocalHost().getHostAddress() + "\n");
      out.print("StorageDeviceName=" + this.cri.getField(ContentRepositoryInterface.STORAGE));
    } catch (UnknownHostException ex) {
      ex.printStackTrace(System.out);
    }
  }

  private static String sqlLiteral(String value) {
    return value == null ? null : value.replace("'", "''");
  }
}
