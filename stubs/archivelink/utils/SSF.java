// Stand-in for the secure store-and-forward library (not served by any registry): checks a
// request's PKCS#7 signature with BouncyCastle. A PSE is stood in for by a PKCS12 key store that
// holds the trusted certificates.
package archivelink.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

public class SSF {

	public static final int SSF_OK = 0;
	public static final int SSF_BAD_SIGNATURE = 1;
	public static final int SSF_UNTRUSTED_SIGNER = 2;
	public static final int SSF_ERROR = 3;

	/** The bytes a signature covers: the message as it is. */
	public static byte[] SsfEncode(byte[] message) {
		return message.clone();
	}

	/**
	 * Checks a detached PKCS#7 signature over the data: 0 when every signer is valid and its
	 * certificate is in the PSE, non-zero otherwise.
	 */
	public static int SsfVerifySignature(byte[] signature, byte[] data, String pse, String password) {
		try {
			CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(data), signature);
			KeyStore trusted = KeyStore.getInstance("PKCS12");
			InputStream in = new FileInputStream(pse);
			try {
				trusted.load(in, password.toCharArray());
			} finally {
				in.close();
			}
			Collection<SignerInformation> signers = signed.getSignerInfos().getSigners();
			if (signers.isEmpty()) {
				return SSF_BAD_SIGNATURE;
			}
			for (SignerInformation signer : signers) {
				Collection<X509CertificateHolder> matches = signed.getCertificates().getMatches(signer.getSID());
				if (matches.isEmpty()) {
					return SSF_UNTRUSTED_SIGNER;
				}
				X509Certificate cert = new JcaX509CertificateConverter().getCertificate(matches.iterator().next());
				if (!isTrusted(trusted, cert)) {
					return SSF_UNTRUSTED_SIGNER;
				}
				if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert))) {
					return SSF_BAD_SIGNATURE;
				}
			}
			return SSF_OK;
		} catch (Exception ex) {
			return SSF_ERROR;
		}
	}

	private static boolean isTrusted(KeyStore trusted, X509Certificate cert) throws Exception {
		for (Enumeration<String> aliases = trusted.aliases(); aliases.hasMoreElements();) {
			Certificate known = trusted.getCertificate(aliases.nextElement());
			if (cert.equals(known)) {
				return true;
			}
		}
		return false;
	}
}
