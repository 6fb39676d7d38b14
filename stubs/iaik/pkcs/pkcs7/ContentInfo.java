// Stand-in for the IAIK PKCS#7 content info (not served by any registry): BouncyCastle reads it.
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;

public class ContentInfo {

	private final org.bouncycastle.asn1.cms.ContentInfo info;

	public ContentInfo(ASN1Object object) {
		info = org.bouncycastle.asn1.cms.ContentInfo.getInstance(object.toPrimitive());
	}

	public ObjectID getContentType() {
		return new ObjectID(info.getContentType());
	}

	/** The content as SignedData; other content types are not read. */
	public Object getContent() throws CMSException {
		return new SignedData(new CMSSignedData(info));
	}
}
