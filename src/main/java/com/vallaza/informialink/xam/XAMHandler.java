package com.vallaza.informialink.xam;

import com.vallaza.informialink.store.Repository;
import com.vallaza.informialink.store.RepositoryConfig;
import com.vallaza.xam.IXamAdapter;
import com.vallaza.xam.XamAdapterFactory;
import com.vallaza.xam.types.StorageType;
import com.informatica.fas.loader.SandLoaderEngine;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Builds storage adapters for a named content repository from its stored settings. It also wraps
 * the adapter's exists, delete and retrieve calls so that any exception is logged and turned into
 * a false result.
 */
public class XAMHandler {

	private static Logger logger = Logger.getLogger(XAMHandler.class);

	/**
	 * Looks up the repository configuration bound to the request's servlet context and copies the
	 * repository's settings into a key map. It then checks the fields each storage type needs and
	 * asks the factory for an adapter. Any exception along the way, including a failed check, is
	 * logged and yields null instead of propagating.
	 */
	public static IXamAdapter createXAMAdapter(HttpServletRequest request,
			String contRep) {
		IXamAdapter ixam = null;

		try {

			RepositoryConfig rc = new RepositoryConfig()
					.getInstance(request.getSession().getServletContext());
			Repository repo = rc.getRepository(contRep);

			String suffix = "";

			// Enum valueOf throws when the stored type is not an exact constant name, so an
			// unknown or differently cased type ends in the catch block and a null result.
			StorageType stEnum = StorageType.valueOf(repo.getStorageType());

			// These keys are what the loader engine and adapter factory receive. Values may be
			// null, since HashMap accepts null values and the checks below cover only some storage
			// types.
			Map<String, String> repAttrs = new HashMap<String, String>();
			repAttrs.put("STORAGE_TYPE", repo.getStorageType());
			repAttrs.put("ARCHIVE_NAME", repo.getArcName());
			repAttrs.put("CONNECTION", repo.getConnName());
			repAttrs.put("AUTH_TOKEN", repo.getAuthToken());
			repAttrs.put("HCP_URL", repo.getHcpUrl());
			repAttrs.put("RETENTION_PERIOD", repo.getRetentionPeriod());
			repAttrs.put("EV_SERVER", repo.getEvServer());
			repAttrs.put("VALUT_STORE_NAME", repo.getVaultStoreName());
			repAttrs.put("XRI", repo.getXri());
			repAttrs.put("LOG_LEVEL", repo.getLogLevel());
			repAttrs.put("LOG_VERDBOSITY", repo.getLogVerdbosity());
			repAttrs.put("LOG_PATH", repo.getLogPath());
			repAttrs.put("HDFS_URL", repo.getHdfsUrl());
			repAttrs.put("HDFS_PORT", repo.getHdfsPort());
			repAttrs.put("COMMAND", repo.getCommand());
			repAttrs.put("XRI_SUFFIX", suffix);
			repAttrs.put("VIM_TYPE", repo.getVim());

			//
			// check for mandatory fields
			//
			if (repo.getStorageType().equals("ENTERPRISE_VAULT")) {
				if (repo.getEvServer() == null
						|| repo.getVaultStoreName() == null
						|| repo.getArcName() == null
						|| repo.getEvServer().trim().length() == 0
						|| repo.getVaultStoreName().trim().length() == 0
						|| repo.getArcName().trim().length() == 0) {
					throw new Exception("Missing one or more mandatory fields for "
							+ repo.getStorageType());
				}

			} else if (repo.getStorageType()
					.equals("HITACHI_CONTENT_PLATFORM")) {
				if (repo.getAuthToken() == null || repo.getHcpUrl() == null
						|| repo.getRetentionPeriod() == null
						|| repo.getAuthToken().trim().length() == 0
						|| repo.getHcpUrl().trim().length() == 0
						|| repo.getRetentionPeriod().trim().length() == 0) {
					throw new Exception("Missing one or more mandatory fields for "
							+ repo.getStorageType());
				}

			} else if (repo.getStorageType().equals("EMC_CENTERA")) {
				if (repo.getXri() == null || repo.getXri().trim().length() == 0) {
					throw new Exception("Missing one or more mandatory fields for "
							+ repo.getStorageType());
				}

			} else if (repo.getStorageType().equals("HADOOP_HDFS")) {
				if (repo.getHdfsUrl() == null || repo.getHdfsPort() == null
						|| repo.getHdfsUrl().trim().length() == 0
						|| repo.getHdfsPort().trim().length() == 0) {
					throw new Exception("Missing one or more mandatory fields for "
							+ repo.getStorageType());
				}

			}

			//
			// For non-filesystem storage, resolve the remote storage URL
			//
			if (!repo.getStorageType().equals("FileSystem")) {
				SandLoaderEngine sandLoaderEngine = new SandLoaderEngine();

				// The map is updated before getRemoteStorageUrl reads it, and the returned URL is
				// stored under ssadrv_url so the factory receives it along with the other
				// settings.
				SandLoaderEngine.updateConfig(null, repAttrs, true);
				String url = sandLoaderEngine.getRemoteStorageUrl(repAttrs,
						true);
				repAttrs.put("ssadrv_url", url);
			}

			ixam = XamAdapterFactory.getAdapter(stEnum, repAttrs);

		} catch (Exception ex) {
			ex.printStackTrace();
			logger.error(ex.getMessage());
		}

		return ixam;
	}

	// returns the adapter's answer, false when the call throws
	public static boolean exists(IXamAdapter ixam, String xuid) {

		boolean status = false;

		try {
			// A null adapter throws inside the try and returns false.
			if (ixam.exists(xuid)) {
				logger.info("File exists in XAM!");
				status = true;
			}
		} catch (Exception ex) {
			logger.error(ex.getStackTrace());
		}
		return status;
	}

	// returns the adapter's answer, false when the call throws
	public static boolean delete(IXamAdapter ixam, String xuid) {

		boolean status = false;
		try {
			if (ixam.delete(xuid)) {
				logger.info("File is deleted in XAM!");
				status = true;
			}
		} catch (Exception ex) {
			logger.error(ex.getStackTrace());
		}
		return status;
	}

	// returns the adapter's answer, false when the call throws
	public static boolean retreiveFile(IXamAdapter ixam, String xuid,
			String fileDir) {
		boolean status = false;
		try {
			if (ixam.retreiveFile(xuid, fileDir)) {
				logger.info("File is retrieved from XAM!");
				status = true;
			}
		} catch (Exception ex) {
			logger.error(ex.getStackTrace());
		}
		return status;
	}

	/**
	 * Takes an already loaded configuration instead of a request. It builds a storage-specific
	 * suffix from host and path fields and passes only the suffix, VIM type and storage type to
	 * the factory. Like the request-based version, it returns null after logging any failure.
	 */
	public static IXamAdapter createXAMAdapter(RepositoryConfig rc,
			String contRep) {
		IXamAdapter ixam = null;

		try {

			Repository repo = rc.getRepository(contRep);

			 String suffix = "";

			 // Matching here ignores case, but valueOf below is exact, so a type that matches only
			 // by case still fails there. For example, ENTERPRISE_VAULT with host h and port 1
			 // gives the suffix "h?port=1".
			 if (repo.getStorageType().equalsIgnoreCase(
			 StorageType.ENTERPRISE_VAULT.toString())) {
			 suffix = repo.getHost() + "?port=" + repo.getSmPort();
			 } else if (repo.getStorageType().equalsIgnoreCase(
			 StorageType.EMC_CENTERA.toString())) {
			 suffix = repo.getHost() + "?" + repo.getAuthFile();
			 } else if (repo.getStorageType().equalsIgnoreCase(
			 StorageType.ISTORE.toString())) {
			 // For ISTORE the suffix carries four query parameters joined with ampersands. For
			 // example, host h with dir a, device b, folder c and destFolder d gives
			 // "h?dir=a&device=b&folder=c&destFolder=d".
			 suffix = repo.getHost() + "?dir=" + repo.getRepDir() + "&device="
			 + repo.getArcName() + "&folder=" + repo.getRootDir() + "&destFolder="
			 + repo.getDataDir();
			 } else if (repo.getStorageType().equalsIgnoreCase(StorageType.HITACHI.toString()))
			 { 
			 // This exception is caught below, so the caller sees only a null adapter and a logged
			 // message.
			 throw new Exception("Hitachi Storage Device is not supported for Archive Bridge for SAP.");
			 }

			StorageType stEnum = StorageType.valueOf(repo.getStorageType());

			logger.info("StorageType : " + stEnum.toString());

			Map<String, String> repAttrs = new HashMap<String, String>();
			repAttrs.put("XRI_SUFFIX", suffix);
			repAttrs.put("VIM_TYPE", repo.getVim());
			repAttrs.put("STORAGE_TYPE", repo.getStorageType());

			ixam = XamAdapterFactory.getAdapter(stEnum, repAttrs);

		} catch (Exception ex) {
			ex.printStackTrace();
			logger.error(ex.getMessage());
		}

		return ixam;
	}

	/**
	 * Loads a configuration from a fixed local directory and builds an adapter for repository ZI.
	 * The result is discarded, so the run only exercises the lookup and logging.
	 */
	public static void main(String[] args) throws Exception {

		RepositoryConfig rc = new RepositoryConfig()
				.getInstance("C:/P4Development/P4WS/ILM/Shasta/HF2/ML/Informia-link/src/web/resources");
		XAMHandler.createXAMAdapter(rc, "ZI");
	}

}
