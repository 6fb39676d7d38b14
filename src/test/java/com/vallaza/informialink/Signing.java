/*
 * Acts as a signing client in tests. The constructor makes a 2048-bit RSA key pair and a
 * self-signed X.509 certificate for CN=name. sign wraps content in CMS SignedData signed with
 * SHA256withRSA through Bouncy Castle. The signature can be detached and can carry the certificate
 * or leave it out.
 */
package com.vallaza.informialink;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * A client's key and self-signed certificate, making PKCS#7 signatures as a client would.
 */
public class Signing {

	public final X509Certificate certificate;
	private final KeyPair keys;

	public Signing(String name) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keys = generator.generateKeyPair();
		X500Name subject = new X500Name("CN=" + name);
		long now = System.currentTimeMillis();
		// Issuer and subject are the same name. The serial is the current time in milliseconds.
		// The certificate is valid from one minute before now to 86400000 ms, or 24 hours, after
		// it.
		certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject,
				BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 86400000L), subject, keys.getPublic())
				.build(signer()));
	}

	private ContentSigner signer() throws Exception {
		// Builds a new ContentSigner over the same private key on each call, once for the
		// certificate and once per sign.
		return new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate());
	}

	/** DER PKCS#7 SignedData over the content; detached leaves the content out. */
	public byte[] sign(byte[] content, boolean detached, boolean withCertificate) throws Exception {
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		// The signer info names this certificate as the signer; the digest calculators come from
		// the default JCA provider.
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder()
				.build()).build(signer(), certificate));
		if (withCertificate) {
			// When this is skipped, the SignedData carries no certificates, and a verifier must
			// find the signer's certificate some other way.
			generator.addCertificates(new JcaCertStore(Collections.singletonList(certificate)));
		}
		// The second argument tells generate whether to encapsulate the content, so detached=true
		// encodes only the signature over it.
		return generator.generate(new CMSProcessableByteArray(content), !detached).getEncoded();
	}
}
