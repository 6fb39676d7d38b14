// Stand-in for the IAIK DER decoder (not served by any registry): BouncyCastle parses the bytes.
package iaik.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Primitive;

public class DerCoder {

	public static ASN1Object decode(byte[] encoded) throws IOException {
		return new ASN1Object(ASN1Primitive.fromByteArray(encoded));
	}
}
