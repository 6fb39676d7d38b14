/*
 * Holds one repository's settings as strings, such as host, storage type, ports, directories,
 * archive credentials, logging and storage-service options, and works out from them whether the
 * repository can be used. isComplete checks the settings that the storage type needs. For the
 * XAM-backed types it also builds an adapter and tests the connection. getStatus reports the
 * result of that check rather than the stored status value, and the two toString methods join
 * selected fields with commas for display.
 */
package com.vallaza.informialink.store;

import com.vallaza.xam.IXamAdapter;
import com.vallaza.xam.XamAdapterFactory;
import com.vallaza.xam.types.StorageType;

import java.util.HashMap;
import java.util.Map;

public class Repository {
	int id;
	String name;
	String description;
	String host;
	String authFile;
	/**
	 * Compared case-insensitively with "centera_vim", "webdav" and "npa" in isComplete; any other
	 * value makes the repository incomplete.
	 */
	String storageType;
	String smPort;
	String odbcPort;
	String repDir;
	String scriptDir;
	String rootDir;
	String dataDir;
	String arcName;
	String arcUser;
	String arcPwd;
	String arcSchema;
	/**
	 * Written by setStatus, but getStatus does not read it.
	 */
	String status;
	String vim;
	String evServer;
	String vaultStoreName;
	String xri;
	String logLevel;
	String logVerdbosity;
	String logPath;
	String authToken;
	String hcpUrl;       // For HCP
	String retentionPeriod;
	String hdfsUrl; 		// For HDFS
	String hdfsPort; 		// For HDFS
	String command;
	String connName;
	String noSignature;

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * The result is recomputed on every call through isComplete, so for centera_vim and webdav
	 * repositories each call builds an adapter and checks the connection.
	 */
	public String getStatus() {
		if(isComplete())
			return "running";
		else
			return "defined";
	}

	public void setStatus(String status) {
		this.status = status;
	}
	
	public String getHost() {
		return host;
	}
	
	public void setHost(String host) {
		this.host = host;
	}
	
	public String getAuthFile() {
		return authFile;
	}
	
	public void setAuthFile(String authFile) {
		this.authFile = authFile;
	}
	
	public String getStorageType() {
		return storageType;
	}
	
	public void setStorageType(String storageType) {
		this.storageType = storageType;
	}
	
	public String getSmPort() {
		return smPort;
	}
	
	public void setSmPort(String smPort) {
		this.smPort = smPort;
	}
	
	public String getOdbcPort() {
		return odbcPort;
	}
	
	public void setOdbcPort(String odbcPort) {
		this.odbcPort = odbcPort;
	}
	
	public String getRepDir() {
		return repDir;
	}
	
	public void setRepDir(String repDir) {
		this.repDir = repDir;
	}
	
	public String getScriptDir() {
		return scriptDir;
	}
	
	public void setScriptDir(String scriptDir) {
		this.scriptDir = scriptDir;
	}
	
	
	public String getRootDir() {
		return rootDir;
	}
	
	public void setRootDir(String rootDir) {
		this.rootDir = rootDir;
	}
	
	public String getDataDir() {
		return dataDir;
	}
	
	public void setDataDir(String dataDir) {
		this.dataDir = dataDir;
	}
	
	public String getArcName() {
		return arcName;
	}
	
	public void setArcName(String arcName) {
		this.arcName = arcName;
	}
	
	public String getArcUser() {
		return arcUser;
	}
	
	public void setArcUser(String arcUser) {
		this.arcUser = arcUser;
	}
	
	public String getArcPwd() {
		return arcPwd;
	}
	
	public void setArcPwd(String arcPwd) {
		this.arcPwd = arcPwd;
	}
	
	public String getArcSchema() {
		return arcSchema;
	}
	
	public void setArcSchema(String arcSchema) {
		this.arcSchema = arcSchema;
	}

	public String getVim() {
		return vim;
	}

	public void setVim(String vim) {
		this.vim = vim;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getNoSignature() {
		return noSignature;
	}

	public void setNoSignature(String noSign) {
		this.noSignature = noSign;
	}

	public String getEvServer() {
		return evServer;
	}

	public void setEvServer(String evServer) {
		this.evServer = evServer;
	}

	public String getVaultStoreName() {
		return vaultStoreName;
	}

	public void setVaultStoreName(String vaultStoreName) {
		this.vaultStoreName = vaultStoreName;
	}
	
	public String getXri()
	{
		return xri;
	}

	public void setXri(String xri) {
		this.xri = xri;
	}

	public String getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}

	public String getLogVerdbosity() {
		return logVerdbosity;
	}

	public void setLogVerdbosity(String logVerdbosity) {
		this.logVerdbosity = logVerdbosity;
	}

	public String getLogPath() {
		return logPath;
	}

	public void setLogPath(String logPath) {
		this.logPath = logPath;
	}

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	public String getHcpUrl() {
		return hcpUrl;
	}

	public void setHcpUrl(String hcpUrl) {
		this.hcpUrl = hcpUrl;
	}

	public String getRetentionPeriod() {
		return retentionPeriod;
	}

	public void setRetentionPeriod(String retentionPeriod) {
		this.retentionPeriod = retentionPeriod;
	}

	public String getHdfsUrl() {
		return hdfsUrl;
	}

	public void setHdfsUrl(String hdfsUrl) {
		this.hdfsUrl = hdfsUrl;
	}

	public String getHdfsPort() {
		return hdfsPort;
	}

	public void setHdfsPort(String hdfsPort) {
		this.hdfsPort = hdfsPort;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getConnName() {
		return connName;
	}
	
	public void setConnName(String connName) {
		this.connName = connName;
	}

	/**
	 * Returns true only when host is set and the settings for the storage type are present, with a
	 * live connection for the XAM types; every other path returns false.
	 */
	public boolean isComplete()
	{
		StorageType sType = null;
		
		if (this.getHost() != null)
		{
			// Both XAM types share one path and differ only in the StorageType handed to the
			// adapter factory: EMC_CENTERA for centera_vim and HITACHI for webdav.
			if( (this.getStorageType().equalsIgnoreCase("centera_vim")) || (this.getStorageType().equalsIgnoreCase("webdav")) )
			{
				if( this.getStorageType().equalsIgnoreCase("centera_vim") )
					sType = StorageType.EMC_CENTERA;
				if( this.getStorageType().equalsIgnoreCase("webdav") )
					sType = StorageType.HITACHI;

				// The auth file is part of the connection suffix, so without it no adapter is
				// built.
				if (this.getAuthFile() != null)
				{
					Map<String, String> attrs = new HashMap<String, String>();
					attrs.put("STORAGE_TYPE", this.getStorageType());
					// For host "h1" and auth file "a.pea" the suffix is "h1?a.pea".
					String xriSuffix = this.getHost() + "?" + this.getAuthFile();
					attrs.put("XRI_SUFFIX", xriSuffix);
					IXamAdapter ixam;
					try {
						ixam = XamAdapterFactory.getAdapter(sType, attrs);
						// Any exception from creating the adapter or checking the connection is
						// printed and treated as incomplete.
						return ixam.checkConnection();
					} catch (Exception e) {
						e.printStackTrace();
						return false;
					}
				}
				else
					return false;
			}
			else if (this.getStorageType().equalsIgnoreCase("npa")) 
			{	// We should have these properties defined
				// An npa repository needs no connection test; it counts as complete once all eight
				// of these settings are non-null, and empty strings still pass.
				if (( this.getSmPort() != null) && (this.getArcName() != null) && (this.getArcPwd() != null) && (this.getArcSchema() != null) && (this.getArcUser() != null) && (this.getDataDir() != null) && (this.getScriptDir() != null) && (this.getRepDir() != null))
					return true;
				else
					return false;
			} 
			else
				return false;
		}
		else
			return false;
	}
	
	public String toString()
	{
		// Eight values are joined with commas, and unset fields appear as the text "null".
		return this.getName() + "," + this.getHost() + "," + this.getDescription() + "," + this.getVim() + "," + this.getStorageType() + "," + this.getAuthFile()+ "," + this.getRepDir()+ "," + this.getSmPort();
	}
	
	public String toStringForNPA()
	{
		return this.arcName + "," + this.arcUser + "," + this.arcPwd + "," + this.arcSchema + "," + this.repDir + "," + this.getHost() + "," + this.getSmPort() + "," + this.getRepDir();
	}
}
