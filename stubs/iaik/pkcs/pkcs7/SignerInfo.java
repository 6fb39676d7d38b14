// Stand-in for the IAIK PKCS#7 signer info (not served by any registry).
package iaik.pkcs.pkcs7;

import org.bouncycastle.cms.SignerInformation;

public class SignerInfo {

	private final SignerInformation signer;

	public SignerInfo(SignerInformation signer) {
		this.signer = signer;
	}

	public IssuerAndSerialNumber getIssuerAndSerialNumber() {
		return new IssuerAndSerialNumber(signer.getSID().getIssuer(), signer.getSID().getSerialNumber());
	}
}
