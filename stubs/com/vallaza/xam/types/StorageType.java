// Stand-in for the platform's list of storage devices (not in this repository): the kinds the
// code names.
package com.vallaza.xam.types;

public enum StorageType {
	EMC_CENTERA, HITACHI, HITACHI_CONTENT_PLATFORM, ENTERPRISE_VAULT, HADOOP_HDFS, ISTORE
}
