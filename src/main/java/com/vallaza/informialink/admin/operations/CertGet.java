/*
 * Lists the certificates stored for one content repository as text lines. processRequest takes the
 * repository name from contRep and the JDBC connection from the "connection" request attribute.
 * getAllCertificate then selects that repository's certificate rows with the wanted status,
 * decodes each stored hex CONTENT into an X509Certificate and prints one line per certificate to
 * the response. A blank or missing contRep gives an empty body and leaves the status unchanged.
 */
package com.vallaza.informialink.admin.operations;

import com.vallaza.informialink.admin.common.CertificateInterface;
import com.vallaza.informialink.appservices.HexUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class CertGet 
                implements ContentRepAdminOperation {
  Logger logger = Logger.getLogger(CertGet.class);
  /**
   * Created on the first request and kept for the instance; before each query it is given the
   * current request's connection.
   */
  CertificateInterface ci = null;
  
  public CertGet() {
  }

  public void init() throws ServletException {
    System.out.println("INIT FROM " + getClass().getName());
  }

  public void processRequest(HttpServletRequest request, HttpServletResponse response)
          throws ServletException, IOException, NullPointerException {
    logger.info("CertGet Processing request ."); 
    String sContRep = request.getParameter("contRep");
    String sPVersion = request.getParameter("pVersion");
    logger.info(getClass().getName() + ", sPVersion : " + sPVersion);
    if (sContRep != null && sContRep.trim().length() > 0) {
      Connection  connection = (Connection) request.getAttribute("connection");
      Integer iPlatformId = (Integer)  request.getAttribute("platformId");
      String sNewCerts = request.getParameter("newCerts");
      if (ci == null) {
        ci = new CertificateInterface();
      }
      ci.setConnection(connection);
      // An IOException is only logged and leaves the status as it was, while a failed query
      // answers 500.
      try {
        getAllCertificate(connection, response.getWriter(), sContRep, sNewCerts);
      } catch (IOException ex) {
        ex.printStackTrace(System.out);
      } catch (SQLException ex) {
        ex.printStackTrace(System.out);
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
    }
  }

  private void getAllCertificate(Connection connection, PrintWriter out,
                                 String sContRep, String sStatus) throws SQLException {
    if (this.ci != null) {
      X509Certificate cert = null;
      // newCerts equal to "1" selects deactivated certificates; null, "0" or any other value
      // selects activated ones.
      sStatus = (sStatus != null && sStatus.equals("1"))?CertificateInterface.DEACTIVATED:CertificateInterface.ACTIVATED;
      // The join by CONTENTREP_ID lets the filter use the repository's name; both values are bound
      // as parameters, not joined into the text.
      String sQuery = "select * FROM IL_CERTIFICATE inner join il_contentrep " +
                      "on IL_CERTIFICATE.contentrep_id = il_contentrep.contentrep_id " +
                      "where il_contentrep.name=? and " +
                      "il_certificate.status=?";
      PreparedStatement ps = connection.prepareStatement(sQuery);
      ps.setString(1, sContRep);
      ps.setString(2, sStatus);
      ResultSet rs = ps.executeQuery();
      try {
        while (rs.next()) {
          String sCertContent = rs.getString("CONTENT"); 
          // Rows with blank CONTENT, or whose bytes yield no certificate, are skipped without
          // output.
          if (sCertContent != null && sCertContent.trim().length() > 0) {
            cert = CertificateInterface.getCertData(HexUtils.convert(sCertContent));
            if (cert != null) {
              // sQuery is reused for the output line. Its fields, in order, are subject (fixed
              // text), issuer, serialNumber, notBefore, notAfter and keyInfo (the row's
              // CERTIFICATE_ID), each quoted and ended by ';', with '\n' after the line. keyInfo
              // is the sixth field, the one CertSet reads back at index 5.
              sQuery = "subject=\"ArchiveBridge Certificate\";issuer=\"" + 
                  cert.getIssuerX500Principal().toString() + "\";" +
                  "serialNumber=\"" + 
                  cert.getSerialNumber().toString() + "\";" + 
                  "notBefore=\"" + cert.getNotBefore() + "\";notAfter=\"" + cert.getNotAfter() +
                  "\";keyInfo=\"" + rs.getString("CERTIFICATE_ID") + "\";\n";
              logger.info("Certificate content : " + sQuery);
              out.print(sQuery);     
            } 
          }
        }
        rs.close();
      } finally {
        // ps is closed even when reading a row throws.
        ps.close();
      }
    }
  }
}
