// Stand-in for the IAIK PKCS#7 SignedData (not served by any registry): BouncyCastle reads the
// signers and certificates.
package iaik.pkcs.pkcs7;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;

public class SignedData {

	private final CMSSignedData signedData;

	public SignedData(CMSSignedData signedData) {
		this.signedData = signedData;
	}

	public SignerInfo[] getSignerInfos() {
		List<SignerInformation> signers = (List<SignerInformation>) signedData.getSignerInfos().getSigners();
		SignerInfo[] infos = new SignerInfo[signers.size()];
		for (int i = 0; i < infos.length; i++) {
			infos[i] = new SignerInfo(signers.get(i));
		}
		return infos;
	}

	/** The certificate the signer names; fails when the data holds none that matches. */
	public X509Certificate getCertificate(IssuerAndSerialNumber issuerAndSerial) throws CertificateException {
		if (issuerAndSerial == null) {
			throw new CertificateException("no signer");
		}
		SignerId id = new SignerId(issuerAndSerial.getIssuer(), issuerAndSerial.getSerialNumber());
		Collection<X509CertificateHolder> matches = signedData.getCertificates().getMatches(id);
		if (matches.isEmpty()) {
			throw new CertificateException("no certificate of " + issuerAndSerial);
		}
		try {
			return (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(matches.iterator().next().getEncoded()));
		} catch (java.io.IOException ex) {
			throw new CertificateException(ex);
		}
	}
}
