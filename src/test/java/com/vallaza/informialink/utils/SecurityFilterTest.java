/*
 * Uses the repository's PSE file to check requests signed with a secKey. putCert alone does not
 * make a client trusted. certSet then writes the PSE, after which a correctly signed request
 * succeeds while unsigned reads, deletes and updates are refused with 401. A signature over a
 * different docId fails, and deactivating the certificate revokes trust.
 */
package com.vallaza.informialink.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;

import org.apache.commons.codec.binary.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import com.vallaza.informialink.ServerTestSupport;
import com.vallaza.informialink.Signing;

/**
 * Signed requests: the secKey is a PKCS#7 signature over the message of the request's parameters,
 * checked against the repository's PSE that putCert and certSet fill.
 */
public class SecurityFilterTest extends ServerTestSupport {

	/**
	 * The PSE of B1 under the working directory's security folder is deleted before and after each
	 * test so that trust cannot leak between runs.
	 */
	private static final File PSE = new File(System.getProperty("user.dir"), "security" + File.separator + "B1.pse");

	@Before
	@After
	public void forgetPse() {
		PSE.delete();
	}

	private MockHttpServletResponse signedGet(Signing signer, String signedMessage) throws Exception {
		return signed("get?contRep=B1&docId=SG1&compId=data&pVersion=0046&accessMode=r&authId=CN%3DCLIENT&expiration=20991231",
				signer, signedMessage, null);
	}

	/** A GET, or with content a PUT, whose secKey signs the message. */
	private MockHttpServletResponse signed(String commandAndQuery, Signing signer, String signedMessage, byte[] content)
			throws Exception {
		// The signature is Base64-encoded, URL-encoded and appended last, since it covers only the
		// message argument and not the query.
		String secKey = Base64.encodeBase64String(signer.sign(signedMessage.getBytes(), true, true));
		URI uri = new URI("/" + commandAndQuery + "&secKey=" + URLEncoder.encode(secKey, "UTF-8"));
		return mvc.perform(content == null ? get(uri) : put(uri).content(content)).andReturn().getResponse();
	}

	private int certSet(String body) throws Exception {
		return mvc.perform(put("/adminContRep").param("operation", "certSet").param("contRep", "B1").content(body.getBytes()))
				.andReturn().getResponse().getStatus();
	}

	@Test
	public void certSetTrustsAClientUntilItIsDeactivated() throws Exception {
		Signing client = new Signing("CLIENT");
		// The get message joins contRep, docId, accessMode, the still-encoded authId and
		// expiration, with no separators and no compId.
		String message = "B1SG1rCN%3DCLIENT20991231";
		assertEquals(401, create("B1", "SG1", "data", "signed content").getStatus());
		assertEquals(401, mvc.perform(post("/mCreate").param("contRep", "B1").param("pVersion", "0046").param("docId", "x")
				.contentType(MULTIPART).content(multipart("X-docId: SG1\r\nX-compId: data\r\n", "x"))).andReturn()
				.getResponse().getStatus());
		assertEquals(200, mvc.perform(put("/putCert").param("contRep", "B1").param("pVersion", "0046").param("authId", "CN=CLIENT")
				.content(client.sign("x".getBytes(), false, true))).andReturn().getResponse().getStatus());
		// The certificate is stored, but until certSet the client is not trusted.
		assertEquals(401, signedGet(client, message).getStatus());

		// Index 1 skips getCert's leading security line.
		String line = mvc.perform(get("/adminContRep").param("operation", "getCert").param("contRep", "B1")).andReturn()
				.getResponse().getContentAsString().split("\n")[1];
		assertEquals(200, certSet(line + "\n"));
		assertTrue(PSE.isFile());
		// For create, compId "data" sits between contRep and docId in the signed message.
		assertEquals(201, signed("create?contRep=B1&compId=data&docId=SG1&pVersion=0046&accessMode=c&authId=CN%3DCLIENT"
				+ "&expiration=20991231", client, "B1dataSG1cCN%3DCLIENT20991231", "signed content".getBytes()).getStatus());
		assertEquals(401, command("get", "B1", "SG1", "compId", "data").getStatus());
		for (String read : new String[] { "info", "docGet", "search" }) {
			assertEquals(read, 401, command(read, "B1", "SG1", "compId", "data", "accessMode", "r", "pattern", "x").getStatus());
		}
		assertEquals(401, command("delete", "B1", "SG1", "accessMode", "d").getStatus());
		assertEquals(401, mvc.perform(put("/update").param("contRep", "B1").param("docId", "SG1").param("compId", "data")
				.param("pVersion", "0046").param("accessMode", "u").content("x".getBytes())).andReturn().getResponse().getStatus());
		MockHttpServletResponse served = signedGet(client, message);
		assertEquals(200, served.getStatus());
		assertEquals("signed content", served.getContentAsString());
		// The message names SG2 while the request asks for SG1, so the signature does not match.
		assertEquals(401, signedGet(client, "B1SG2rCN%3DCLIENT20991231").getStatus());

		// A "-" line before the certificate deactivates it, and the earlier valid signature is
		// refused again.
		assertEquals(200, certSet("-\n" + line + "\n"));
		assertEquals(401, signedGet(client, message).getStatus());
	}
}
