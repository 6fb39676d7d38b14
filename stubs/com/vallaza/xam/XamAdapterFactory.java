// Stand-in for the platform's storage-device adapters (not in this repository). No device is
// reached: each object is kept as a file in a local folder, one folder per storage URL, under the
// folder that the system property informialink.xam.dir names (./data/xam by default).
package com.vallaza.xam;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;

import org.snia.xam.InvalidXUIDException;
import org.snia.xam.XSetInaccessibleException;

import com.vallaza.xam.types.StorageType;

public class XamAdapterFactory {

	public static IXamAdapter getAdapter(StorageType type, Map<String, String> attributes) {
		String url = attributes.get("ssadrv_url");
		if (url == null) {
			url = type + "/" + attributes.get("XRI_SUFFIX");
		}
		File root = new File(System.getProperty("informialink.xam.dir", "data/xam"));
		return new FolderAdapter(new File(root, url.replaceAll("[^A-Za-z0-9._-]+", "_")));
	}

	private static class FolderAdapter implements IXamAdapter {

		private final File folder;

		FolderAdapter(File folder) {
			this.folder = folder;
		}

		public String storeFile(InputStream stream, String path, Map<String, String> attributes) throws IOException {
			return storeFile(path, new File(path).getName(), attributes);
		}

		public String storeFile(String path, String name, Map<String, String> attributes) throws IOException {
			folder.mkdirs();
			String xuid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
			Files.copy(new File(path).toPath(), object(xuid).toPath());
			return xuid;
		}

		public boolean retreiveFile(String xuid, String path)
				throws IOException, InvalidXUIDException, XSetInaccessibleException {
			File object = existing(xuid);
			if (!object.canRead()) {
				throw new XSetInaccessibleException(xuid);
			}
			Files.copy(object.toPath(), new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		}

		public boolean exists(String xuid) throws InvalidXUIDException {
			return object(xuid).isFile();
		}

		public boolean delete(String xuid) throws InvalidXUIDException, XSetInaccessibleException {
			if (!existing(xuid).delete()) {
				throw new XSetInaccessibleException(xuid);
			}
			return true;
		}

		public boolean checkConnection() {
			return folder.isDirectory() || folder.mkdirs();
		}

		private File object(String xuid) throws InvalidXUIDException {
			if (xuid == null || !xuid.matches("[0-9A-F]{32}")) {
				throw new InvalidXUIDException(String.valueOf(xuid));
			}
			return new File(folder, xuid);
		}

		private File existing(String xuid) throws InvalidXUIDException {
			File object = object(xuid);
			if (!object.isFile()) {
				throw new InvalidXUIDException(xuid);
			}
			return object;
		}
	}
}
