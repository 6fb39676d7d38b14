// Stand-in for the IAIK issuer and serial number of a signer (not served by any registry).
package iaik.pkcs.pkcs7;

import java.math.BigInteger;

import org.bouncycastle.asn1.x500.X500Name;

public class IssuerAndSerialNumber {

	private final X500Name issuer;
	private final BigInteger serialNumber;

	public IssuerAndSerialNumber(X500Name issuer, BigInteger serialNumber) {
		this.issuer = issuer;
		this.serialNumber = serialNumber;
	}

	public X500Name getIssuer() {
		return issuer;
	}

	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	@Override
	public String toString() {
		return issuer + " #" + serialNumber;
	}
}
