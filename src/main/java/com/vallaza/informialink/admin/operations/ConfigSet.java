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
          throws ServletException, java.io.IOException, NullPointerException {
    try {
      if (this.cri == null) {
        this.cri = new ContentRepositoryInterface();
      }
      this.cri.setConnection((Connection) request.getAttribute("connection"));
      this.cri.setPlatformId((Integer) request.getAttribute("platformId"));
      Map<String,String> hData = RequestBodyParser.getDataFrmReqBody(request);
      if (hData.size() > 0) {
        boolean bDoTransmit = false;
        String sContRep = request.getParameter("contRep");
        this.cri.readRecord_Id("WHERE NAME ='" + sqlLiteral(sContRep) + "'");
        this.cri.setField('1',sContRep);
        this.cri.setField('2', hData.get("ContRepDescription"));
        this.cri.setField('4',hData.get("DefaultDocProt"));
        this.cri.setField('3', hData.get("ContRepLocation"));
        this.cri.setField('6',hData.get("StorageDeviceName"));
        long id = this.cri.getField(7);
          if (id != -1L) {
            if ((bDoTransmit = this.cri.modifyRecord("WHERE CONTENTREP_ID = " + id) >= 0) == true)
              response.setStatus(200);
            else
              response.setStatus(304);
          } else {
            this.cri.setField('5', "defined");
            if ((bDoTransmit = this.cri.addRecord() >= 0) == true)
              response.setStatus(201);
            else
              response.setStatus(304);
          }
        if (bDoTransmit) {
          this.cri.readRecord("WHERE NAME ='" + sqlLiteral(sContRep) + "'");
          transmitSettings(response.getWriter());
        }
      } else {
        response.setStatus(304);
      }
    } catch (NullPointerException ex) {
      ex.printStackTrace(System.out);
      response.setStatus(304);
    } catch (SQLException ex) {
      ex.printStackTrace(System.out);
      response.setStatus(304);
    }
  }

  private void transmitSettings(PrintWriter out) {
    try {
      out.print("ContRepDescription=" + this.cri.getField('2') + "\n");
      out.print("DefaultDocProt=" + this.cri.getField('4') + "\n");
      out.print("Status=" + this.cri.getField('5') + "\n");
      out.print("ContentStorageHost=" + InetAddress.getLocalHost().getHostAddress() + "\n");
      out.print("StorageDeviceName=" + this.cri.getField('6'));
    } catch (UnknownHostException ex) {
      ex.printStackTrace(System.out);
    }
  }

  private static String sqlLiteral(String value) {
    return value == null ? null : value.replace("'", "''");
  }
}
