/*
 * Answers a certificate request for the content repository named by the contRep parameter by
 * writing one text line per stored certificate. processRequest takes the JDBC connection from the
 * request attribute "connection". It creates the shared CertificateInterface on first use and
 * binds it to that connection. getAllCertificate then reads that repository's IL_CERTIFICATE rows
 * ordered by status and decodes each non-blank hex CONTENT into an X509 certificate. Before each
 * certificate line it prints a security line, but only when the mapped status flag differs from
 * the last one printed.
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

/**
 * Class used to retrieve certificate.
 * 
 */

public class GetCert implements ContentRepAdminOperation {
	static Logger logger = Logger.getLogger(GetCert.class);

	/**
	 * Kept on the instance and reused by every request it serves; each request rebinds it to that
	 * request's connection before the query runs.
	 */
	CertificateInterface ci = null;

	public GetCert() {
	}

	public void init() throws ServletException {
		System.out.println("INIT FROM " + this.getClass().getName());
	}

	@Override
	public void processRequest(HttpServletRequest request,
			HttpServletResponse response) throws ServletException,
			IOException, NullPointerException {
		
		String sContRep = request.getParameter("contRep");

		// A missing or blank contRep writes nothing and leaves the response status as it was.
		if (sContRep != null && sContRep.trim().length() > 0) {
			Connection conn = (Connection) request.getAttribute("connection");
			String sNewCerts = request.getParameter("newCerts");
			if (ci == null) {
				ci = new CertificateInterface();
			}
			ci.setConnection(conn);

			try {
				getAllCertificate(conn, response.getWriter(), sContRep, sNewCerts);
			} catch (IOException ex) {
				
			} catch (SQLException ex) {
				// Lines printed before the failure stay in the body; only the status changes to
				// 500.
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
			
		}
	}

	/* 
	 * Prints the certificates of the content repository, grouped by status
	 */
	private void getAllCertificate(Connection conn, PrintWriter out,
			String sContRep, String sStatus) throws SQLException {
		if (ci != null) {
			X509Certificate cert = null;
			sStatus = (sStatus != null && sStatus.equals("1")) ? CertificateInterface.DEACTIVATED
					: CertificateInterface.ACTIVATED;
			String sFormerStatus = null;
			String sQuery = "select * FROM IL_CERTIFICATE inner join il_contentrep on il_certificate.contentrep_id = il_contentrep.contentrep_id where il_contentrep.name=?"
					+ " order by il_certificate.status asc";
			logger.info("cert query : "+ sQuery);
			PreparedStatement stmt = conn.prepareStatement(sQuery);
			stmt.setString(1, sContRep);
			ResultSet rs = stmt.executeQuery();
			String sCertContent = null;
			while (rs.next()) {
				sCertContent = rs.getString("CONTENT");
				// Rows with blank CONTENT are skipped, as are rows whose content getCertData turns
				// into null; neither prints anything.
				if (sCertContent != null && sCertContent.trim().length() > 0) {
					cert = CertificateInterface.getCertData(HexUtils.convert(sCertContent));
					if (cert != null) {
						// sQuery is reused as the output line: semicolon-separated key=value pairs
						// ending in a newline, with keyInfo taken from CERTIFICATE_ID and
						// certificate echoing the stored hex text.
						sQuery = "subject=ArchiveLink Certificate;" + "issuer="
								+ cert.getIssuerX500Principal().toString()
								+ ";" + "serialNumber="
								+ cert.getSerialNumber().toString() + ";"
								+ "notBefore=" + cert.getNotBefore() + ";"
								+ "notAfter=" + cert.getNotAfter() + ";"
								+ "keyInfo=" + "\""
								+ rs.getString("CERTIFICATE_ID") + "\";"
								+ "certificate=" + "\"" + sCertContent + "\";"
								+ "\n";
						logger.info("Certificate Info : "+ sQuery);
						sStatus = rs.getString("STATUS");
						// ACTIVATED maps to "0" and any other or null status to "1". For rows
						// ACTIVATED, ACTIVATED, then another status, the output is security="0",
						// two certificate lines, security="1", then one line.
						sStatus = (sStatus != null && sStatus.equals(CertificateInterface.ACTIVATED)) ? "0" : "1";
						if (!sStatus.equals(sFormerStatus)) {
							out.print("security=" + "\"" + sStatus + "\";"+ "\n");
							sFormerStatus = sStatus;
						}
						out.print(sQuery);
						
					}
				}
			}
			rs.close();
			stmt.close();
		}
	}

}
