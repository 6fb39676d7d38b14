/*
 * Checks XAMHandler.createXAMAdapter against repository definitions served in place of
 * rep-config.xml. It returns null for a device repository lacking a mandatory attribute, for a
 * blank attribute and for an unknown storage type, and returns an adapter when all are present.
 */
package com.vallaza.informialink.xam;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;

public class XAMHandlerTest {

	/**
	 * Only rep-config.xml is replaced by the given XML; every other resource still loads from
	 * src/main/webapp.
	 */
	private static MockHttpServletRequest requestWith(final String repositories) {
		return new MockHttpServletRequest(new MockServletContext("src/main/webapp", new FileSystemResourceLoader() {
			@Override
			public Resource getResource(String location) {
				return location.endsWith("rep-config.xml") ? new ByteArrayResource(repositories.getBytes())
						: super.getResource(location);
			}
		}));
	}

	@Test
	public void deviceRepositoryNeedsItsMandatoryFields() {
		String repositories = "<repositories>"
				+ "<repository name='H2' storageType='HITACHI_CONTENT_PLATFORM' hcpUrl='https://h' authToken='t'/>"
				+ "<repository name='H3' storageType='HITACHI_CONTENT_PLATFORM' hcpUrl='https://h' authToken='t' retentionPeriod='0'/>"
				+ "<repository name='E1' storageType='ENTERPRISE_VAULT' evServer='ev' arcName='a'/>"
				+ "<repository name='F1' storageType='HADOOP_HDFS' hdfsUrl='hdfs' hdfsPort=' '/>"
				+ "<repository name='N1' storageType='NO_SUCH_DEVICE'/>" + "</repositories>";
		MockHttpServletRequest request = requestWith(repositories);
		// H2 differs from H3 only by the missing retentionPeriod, so that attribute is mandatory.
		assertNull(XAMHandler.createXAMAdapter(request, "H2"));
		assertNotNull(XAMHandler.createXAMAdapter(request, "H3"));
		// On H3's adapter, exists reports false for this id.
		assertFalse(XAMHandler.exists(XAMHandler.createXAMAdapter(request, "H3"), "0123456789ABCDEF0123456789ABCDEF"));
		assertNull(XAMHandler.createXAMAdapter(request, "E1"));
		// hdfsPort holds only a space, which counts as missing.
		assertNull(XAMHandler.createXAMAdapter(request, "F1"));
		assertNull(XAMHandler.createXAMAdapter(request, "N1"));
	}
}
