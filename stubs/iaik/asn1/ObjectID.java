// Stand-in for the IAIK object identifier (not served by any registry).
package iaik.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;

public class ObjectID {

	public static final ObjectID pkcs7_signedData = new ObjectID(CMSObjectIdentifiers.signedData);

	private final ASN1ObjectIdentifier identifier;

	public ObjectID(ASN1ObjectIdentifier identifier) {
		this.identifier = identifier;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ObjectID && identifier.equals(((ObjectID) other).identifier);
	}

	@Override
	public int hashCode() {
		return identifier.hashCode();
	}

	@Override
	public String toString() {
		return identifier.getId();
	}
}
