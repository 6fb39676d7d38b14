package com.vallaza.informialink.utils;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;

import org.apache.commons.codec.binary.Base64;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import com.vallaza.informialink.ServerTestSupport;
import com.vallaza.informialink.Signing;

/** Signed requests: the secKey is a PKCS#7 signature over the message of the request's parameters. */
public class SecurityFilterTest extends ServerTestSupport {

	private static final File PSE = new File(System.getProperty("user.dir"), "security" + File.separator + "A1.pse");
	private static Signing client;

	@BeforeClass
	public static void trustClient() throws Exception {
		client = new Signing("CLIENT");
		client.writePse(PSE, "XXX");
	}

	@AfterClass
	public static void forgetClient() {
		PSE.delete();
	}

	private MockHttpServletResponse signedGet(String docId, Signing signer, String signedMessage) throws Exception {
		String query = "contRep=A1&docId=" + docId + "&compId=data&pVersion=0046&accessMode=r&authId=CN%3DCLIENT&expiration=20991231";
		String message = signedMessage != null ? signedMessage : "A1" + docId + "r" + "CN%3DCLIENT" + "20991231";
		String secKey = Base64.encodeBase64String(signer.sign(message.getBytes(), true, true));
		return mvc.perform(get(new URI("/get?" + query + "&secKey=" + URLEncoder.encode(secKey, "UTF-8")))).andReturn()
				.getResponse();
	}

	@Test
	public void servesAValidSignatureAndRefusesOthers() throws Exception {
		create("SG1", "data", "signed content");
		MockHttpServletResponse served = signedGet("SG1", client, null);
		assertEquals(200, served.getStatus());
		assertEquals("signed content", served.getContentAsString());
		assertEquals(401, signedGet("SG1", client, "A1SG2rCN%3DCLIENT20991231").getStatus());
		assertEquals(401, signedGet("SG1", new Signing("STRANGER"), null).getStatus());
	}

	@Test
	public void readProtectedDocumentNeedsASignatureWhereTheRepositoryAsks() throws Exception {
		create("B1", "SG3", "data", "protected");
		assertEquals(401, command("get", "B1", "SG3", "compId", "data").getStatus());
		create("SG4", "data", "open");
		assertEquals(200, command("get", "A1", "SG4", "compId", "data").getStatus());
	}
}
