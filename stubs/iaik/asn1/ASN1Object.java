// Stand-in for the IAIK ASN.1 object (not served by any registry): wraps a BouncyCastle primitive.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;

public class ASN1Object {

	private final ASN1Primitive primitive;

	public ASN1Object(ASN1Primitive primitive) {
		this.primitive = primitive;
	}

	public ASN1Primitive toPrimitive() {
		return primitive;
	}
}
