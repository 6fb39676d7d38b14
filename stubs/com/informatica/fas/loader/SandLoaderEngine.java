// Stand-in for the loader engine of the archive product (not served by any registry): it tidies a
// repository's storage attributes and builds the storage URL of its device from them.
package com.informatica.fas.loader;

import java.util.Iterator;
import java.util.Map;

public class SandLoaderEngine {

	/** Drops the attributes that have no value and trims the others. */
	public static void updateConfig(Object config, Map<String, String> attributes, boolean remote) {
		for (Iterator<Map.Entry<String, String>> it = attributes.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String> attribute = it.next();
			if (attribute.getValue() == null || attribute.getValue().trim().isEmpty()) {
				it.remove();
			} else {
				attribute.setValue(attribute.getValue().trim());
			}
		}
	}

	public String getRemoteStorageUrl(Map<String, String> attributes, boolean remote) {
		String type = attributes.get("STORAGE_TYPE");
		if ("HITACHI_CONTENT_PLATFORM".equals(type)) {
			return attributes.get("HCP_URL");
		} else if ("EMC_CENTERA".equals(type)) {
			return attributes.get("XRI");
		} else if ("HADOOP_HDFS".equals(type)) {
			return "hdfs://" + attributes.get("HDFS_URL") + ":" + attributes.get("HDFS_PORT");
		} else if ("ENTERPRISE_VAULT".equals(type)) {
			return "ev://" + attributes.get("EV_SERVER") + "/" + attributes.get("VALUT_STORE_NAME");
		}
		return type.toLowerCase() + "://" + attributes.get("ARCHIVE_NAME");
	}
}
