/*
 * Exercises /putCert and the certificate operations of /adminContRep for repository P1. Before
 * each test the repository is recreated on a fresh folder and IL_CERTIFICATE is emptied. putCert
 * stores the signer certificate of a PKCS#7 body as hex, once per certificate, and answers 406
 * when the body yields none. certGet lists certificates by issuer, and getCert returns a security
 * line followed by one line per certificate. certSet activates the lines it is given, deactivates
 * lines that follow a "-" line, and drops certificates it is not given at all.
 */
package com.vallaza.informialink.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import java.util.List;

import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.DEROctetString;
import org.junit.Before;
import org.junit.Test;

import com.vallaza.informialink.ServerTestSupport;
import com.vallaza.informialink.Signing;
import com.vallaza.informialink.appservices.HexUtils;

public class PutCertControllerTest extends ServerTestSupport {

	@Before
	public void repository() throws Exception {
		// Certificates from earlier tests would shift the ordered status lists the assertions
		// compare.
		amJdbcTemplate.update("DELETE FROM IL_CERTIFICATE");
		amJdbcTemplate.update("DELETE FROM IL_CONTENTREP WHERE NAME = 'P1'");
		mvc.perform(put("/adminContRep").param("operation", "configSet").param("contRep", "P1")
				.content(("ContRepLocation=" + newFolder() + "\nStorageDeviceName=FS\n").getBytes()));
	}

	private int putCert(byte[] body) throws Exception {
		return mvc.perform(put("/putCert").param("contRep", "P1").param("pVersion", "0046").param("authId", "CN=CLIENT")
				.content(body)).andReturn().getResponse().getStatus();
	}

	private String admin(String operation, byte[] body) throws Exception {
		return mvc.perform(put("/adminContRep").param("operation", operation).param("contRep", "P1").content(body))
				.andReturn().getResponse().getContentAsString();
	}

	private List<String> statuses() {
		return amJdbcTemplate.queryForList("SELECT STATUS FROM IL_CERTIFICATE ORDER BY CERTIFICATE_ID", String.class);
	}

	@Test
	public void storesSignerCertificateOnce() throws Exception {
		// Both calls raise the counter, including the second one that stores nothing new.
		int calls = stat("ST_PUTCERT");
		byte[] signed = new Signing("CLIENT").sign("x".getBytes(), false, true);
		assertEquals(200, putCert(signed));
		// The stored CONTENT is the hex form of the whole signed body as posted.
		assertEquals(HexUtils.convert(signed), amJdbcTemplate.queryForObject("SELECT CONTENT FROM IL_CERTIFICATE", String.class));
		assertEquals(200, putCert(signed));
		assertEquals(1, statuses().size());
		assertEquals(calls + 2, stat("ST_PUTCERT"));
	}

	@Test
	public void refusesBodiesThatHoldNoSignerCertificate() throws Exception {
		Signing client = new Signing("CLIENT");
		assertEquals(406, putCert("not a certificate".getBytes()));
		// A well-formed CMS structure of plain data type, not signed data, so no signer
		// certificate can be found.
		assertEquals(406, putCert(new ContentInfo(CMSObjectIdentifiers.data, new DEROctetString("x".getBytes())).getEncoded()));
		// With the last flag false, the signature is refused like the other bodies, and nothing is
		// stored.
		assertEquals(406, putCert(client.sign("x".getBytes(), false, false)));
		assertEquals(0, statuses().size());
	}

	@Test
	public void listsCertificatesAndSetsTheirStatus() throws Exception {
		putCert(new Signing("FIRST").sign("x".getBytes(), false, true));
		putCert(new Signing("SECOND").sign("x".getBytes(), false, true));
		String listed = mvc.perform(get("/adminContRep").param("operation", "certGet").param("contRep", "P1"))
				.andReturn().getResponse().getContentAsString();
		assertTrue(listed, listed.contains("issuer=\"CN=FIRST\";") && listed.contains("issuer=\"CN=SECOND\";"));
		// Feeding certGet's own output back to certSet activates every listed certificate.
		admin("certSet", listed.getBytes());
		assertEquals(java.util.Arrays.asList("ACTIVATED", "ACTIVATED"), statuses());

		// lines[0] is the security line, and lines[1] and lines[2] belong to FIRST and SECOND in
		// insertion order.
		String[] lines = admin("getCert", new byte[0]).split("\n");
		assertEquals("security=\"0\";", lines[0]);
		assertTrue(lines[1], lines[1].startsWith("subject=ArchiveLink Certificate;issuer=CN=FIRST;"));
		// SECOND comes before the "-" and is activated, while FIRST follows it and is deactivated;
		// rows are ordered by id, so FIRST comes first.
		admin("certSet", (lines[2] + "\n-\n" + lines[1] + "\n").getBytes());
		assertEquals(java.util.Arrays.asList("DEACTIVATED", "ACTIVATED"), statuses());
		// A deactivated certificate is still listed when newCerts is 1.
		assertTrue(mvc.perform(get("/adminContRep").param("operation", "certGet").param("contRep", "P1").param("newCerts", "1"))
				.andReturn().getResponse().getContentAsString().contains("issuer=\"CN=FIRST\";"));

		// A certSet body that omits FIRST removes its row, leaving only SECOND.
		admin("certSet", (lines[2] + "\n").getBytes());
		assertEquals(java.util.Arrays.asList("ACTIVATED"), statuses());
	}
}
