/*
 * Manages certificates kept in IL_CERTIFICATE rows linked to content repositories, and mirrors
 * their status into one PSE file per repository, a PKCS12 key store named after the repository in
 * upper case with ".pse". Each row's content text is turned into DER bytes by HexUtils.convert,
 * and getCertData then decodes it as PKCS#7 SignedData to reach the signer's X509 certificate.
 * Activation first updates the row's status and then adds the certificate to the repository's PSE;
 * deactivation updates the status and then removes entries with the certificate's subject name.
 * setConnection must be called before any method that runs SQL, and addAssosProfile creates the
 * empty PSE that later additions load.
 */
package com.vallaza.informialink.admin.common;

import com.vallaza.informialink.appservices.HexUtils;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs7.ContentInfo;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.SignedData;
import iaik.pkcs.pkcs7.SignerInfo;
import iaik.security.provider.IAIK;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class CertificateInterface {

	private Connection connection = null;
	public static final String ACTIVATED = "ACTIVATED"; // Certificate Active
														// state
	public static final String DEACTIVATED = "DEACTIVATED"; // Certificate
															// De-activated
															// state

	public static final Logger logger = Logger
			.getLogger(CertificateInterface.class);

	/**
	 * The field is assigned before the check, so passing null drops the previous connection and
	 * then throws.
	 */
	public void setConnection(Connection connection)
			throws NullPointerException {
		this.connection = connection;
		if (this.connection == null) {
			throw new NullPointerException("connection is null");
		}
	}

	/**
	 * Registers the IAIK provider on every call, then decodes the buffer; content that is not
	 * SignedData, or any other failure, is logged and gives null rather than an exception.
	 */
	public static  X509Certificate getCertData(byte[] buffer){

		try {
               IssuerAndSerialNumber issn=null;
			// registers the IAIK provider
			IAIK.addAsJDK14Provider();

			// decode data into data block
			ASN1Object obj = DerCoder.decode(buffer);
			// create content info object
			ContentInfo ci = new ContentInfo(obj);

			// check that the content is of a supported type
			if (!ci.getContentType().equals(ObjectID.pkcs7_signedData))
				throw new PKCSParsingException("Error! Expected content type SignedData!");
				SignedData signedData = (SignedData) ci.getContent();
				// the last signer's issuer and serial number selects the certificate
				for (SignerInfo signer : signedData.getSignerInfos()) {
					issn = signer.getIssuerAndSerialNumber();
				}

			// The certificate is looked up by the issuer and serial number of the last signer
			// found in the loop above.
			return signedData.getCertificate(issn);

		} catch (Exception ex) {
			ex.printStackTrace();
			logger.error("", ex);
			return null;
		}

	}
	
	
	
		/**
		 * Maps each certificate id of the named repository, quoted, to the bare id, e.g. id 42
		 * gives key "\"42\"" with value "42"; an SQLException is printed and the map built so far
		 * is returned.
		 */
		public HashMap getAllCertificateIds(String contentRep) {
			String SQL = "select IL_CERTIFICATE.* FROM IL_CERTIFICATE inner join IL_contentrep on IL_CERTIFICATE.contentrep_id=IL_CONTENTREP.contentrep_id where name=?";
			X509Certificate cert=null;
			byte[] secKey=null;
			String sKey=null;
			
			HashMap hCert=new HashMap();
			try {
				PreparedStatement statement = null;
				ResultSet resultSet = null;
				statement = connection.prepareStatement(SQL);
				statement.setString(1, contentRep);
				statement.execute();
				resultSet = statement.getResultSet();

				
				
				while (resultSet.next()) {
					secKey = HexUtils.convert(resultSet.getString("content"));
					cert = CertificateInterface.getCertData(secKey);
					// sKey only tests whether the content decodes: a null certificate leaves it
					// null and the row is skipped.
					sKey= cert == null ? null : HexUtils.convert(cert.getSignature()).toUpperCase();
						
					if (sKey!=null){
						// Once decoding succeeded, sKey is reused to hold the row's id.
						sKey=resultSet.getString("CERTIFICATE_ID");
						hCert.put("\""+sKey+"\"", sKey);
					}
						
				}

			} catch (SQLException ex1) {
				ex1.printStackTrace(System.out);

			}
			return hCert;
		}
	

	/**
	 * Deletes only the database row; no PSE file is changed, and SQL errors are printed, not
	 * thrown.
	 */
	public void deleteCertificate(String sCertificateId) {

		String sql;
		PreparedStatement statement = null;
		ResultSet resultSet = null;

		try {
			sql = "delete FROM IL_CERTIFICATE where certificate_id  = ?";
			statement = connection.prepareStatement(sql);
			statement.setString(1, sCertificateId);
			statement.execute();

		} catch (SQLException ex1) {
			ex1.printStackTrace();

		} finally {

			try {

				if (resultSet != null) {
					resultSet.close();
				}

				if (statement != null) {
					statement.close();
				}

			} catch (Throwable t) {

			}
		}

	}

	public void activateCert(String sCertificatePath, String sCertificateId) {
		activateDeactivateCert(sCertificatePath, sCertificateId, ACTIVATED);
	}

	public void deactivateCert(String sCertificatePath, String sCertificateId) {
		activateDeactivateCert(sCertificatePath, sCertificateId, DEACTIVATED);
	}

	/**
	 * The status update runs first, so it has already executed when a later step fails; every
	 * error is printed and none reaches the caller.
	 */
	private void activateDeactivateCert(String sCertificatePath,
			String sCertificateId, String operation) {

		String sql;
		PreparedStatement statement = null;
		ResultSet resultSet = null;

		try {

			sql = "update IL_CERTIFICATE set status = '" + operation
					+ "' where certificate_id  = ?";
			statement = connection.prepareStatement(sql);
			statement.setString(1, sCertificateId);
			statement.execute();

			sql = "select * FROM IL_CERTIFICATE inner join IL_CONTENTREP on IL_CERTIFICATE.contentrep_id = il_contentrep.contentrep_id where certificate_id=?";
			statement = connection.prepareStatement(sql);
			statement.setString(1, sCertificateId);
			statement.execute();

			ResultSet rs = statement.getResultSet();
			// The result of next() is not checked: with no matching row the getString below throws
			// and the Throwable handler prints it.
			rs.next();

			// For example, path "/sec" and repository name "te" give "/sec/TE.pse".
			sCertificatePath = sCertificatePath + File.separator
					+ rs.getString("NAME").toUpperCase() + ".pse";

			if (ACTIVATED.equals(operation)) {

				addCertificate(sCertificatePath, "XXX",
						HexUtils.convert(rs.getString("CONTENT")));

			} else if (DEACTIVATED.equals(operation)) {

				byte[] secKey = HexUtils.convert(rs.getString("content"));

				// Removal matches by subject name, so deactivating one certificate also removes
				// any other entry with the same subject.
				X509Certificate cert = CertificateInterface
						.getCertData(secKey);

				removeCertificate(sCertificatePath, "XXX",
						cert.getSubjectDN().getName());
			}

		} catch (SQLException ex1) {
			ex1.printStackTrace();

		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			try {
				if (resultSet != null) {
					resultSet.close();
				}
				if (statement != null) {
					statement.close();
				}
			} catch (Throwable t) {
			}
		}

	}

	/**
	 * Uses mkdir, so the parent of sPath must already exist; e.g. repository "te" gives sPath +
	 * separator + "TE.pse", and the result of createProfile is not used.
	 */
	public void addAssosProfile(String sPath, String sContentRep) {
		File security = new File(sPath);
		if (!security.exists()) {
			security.mkdir();
		}

		String filename = sPath + File.separator + sContentRep.toUpperCase()
				+ ".pse";
		createProfile(filename, "XXX");
	}

	/**
	 * Creates an empty PSE, a PKCS12 key store, where none is; answers whether the PSE is there.
	 */
	public boolean createProfile(String profileName, String password) {
		logger.info("Profile : " + profileName);
		// An existing file is left as it is, so calling again never resets a PSE.
		if (!new File(profileName).exists()) {
			try {
				KeyStore store = KeyStore.getInstance("PKCS12");
				// Loading from a null stream initializes an empty key store, which storePse then
				// writes out.
				store.load(null, null);
				storePse(store, profileName, password);
			} catch (Exception ex) {
				logger.error("Profile not created: " + profileName, ex);
			}
		}
		return new File(profileName).exists();
	}

	/** Adds the signer certificate of the PKCS#7 content to the PSE as a trusted entry. */
	private boolean addCertificate(String path, String _pwd, byte[] content) {

		logger.info("Path : " + path + ", Pwd : " + _pwd);
		try {
			X509Certificate cert = getCertData(content);
			KeyStore store = loadPse(path, _pwd);
			// The alias joins subject name and serial number, e.g. "CN=A 12345"; an entry already
			// under that alias is replaced, and a null certificate from getCertData fails here and
			// returns false.
			store.setCertificateEntry(cert.getSubjectDN().getName() + " " + cert.getSerialNumber(), cert);
			storePse(store, path, _pwd);
			return true;
		} catch (Exception ex) {
			logger.error("Certificate not added to " + path, ex);
			return false;
		}
	}

	/** Removes from the PSE each certificate of that subject name. */
	private boolean removeCertificate(String _path, String _pwd,
			String _subjectName) {

		logger.info("Path : " + _path + ", Subject : " + _subjectName
				+ ", Pwd : " + _pwd);
		try {
			KeyStore store = loadPse(_path, _pwd);
			// Collections.list copies the aliases first, so deleting entries does not disturb the
			// loop; the file is rewritten even when nothing matched.
			for (String alias : Collections.list(store.aliases())) {
				Certificate cert = store.getCertificate(alias);
				if (cert instanceof X509Certificate
						&& _subjectName.equals(((X509Certificate) cert).getSubjectDN().getName())) {
					store.deleteEntry(alias);
				}
			}
			storePse(store, _path, _pwd);
			return true;
		} catch (Exception ex) {
			logger.error("Certificate not removed from " + _path, ex);
			return false;
		}
	}

	/**
	 * The file must already exist; the stream is closed whether or not loading succeeds.
	 */
	private static KeyStore loadPse(String path, String password) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(path);
		try {
			store.load(in, password.toCharArray());
		} finally {
			in.close();
		}
		return store;
	}

	/**
	 * FileOutputStream creates or truncates the file, so the store written replaces the whole
	 * previous PSE.
	 */
	private static void storePse(KeyStore store, String path, String password) throws Exception {
		OutputStream out = new FileOutputStream(path);
		try {
			store.store(out, password.toCharArray());
		} finally {
			out.close();
		}
	}

}
