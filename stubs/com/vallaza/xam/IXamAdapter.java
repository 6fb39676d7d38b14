// Stand-in for the platform's storage-device adapter (not in this repository).
package com.vallaza.xam;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.snia.xam.InvalidXUIDException;
import org.snia.xam.XSetInaccessibleException;

public interface IXamAdapter {

	/** Stores the file at the given path, whose bytes the caller has already written there. */
	String storeFile(InputStream stream, String path, Map<String, String> attributes) throws IOException;

	/** Stores the file at the given path under the given name. */
	String storeFile(String path, String name, Map<String, String> attributes) throws IOException;

	boolean retreiveFile(String xuid, String path) throws IOException, InvalidXUIDException, XSetInaccessibleException;

	boolean exists(String xuid) throws InvalidXUIDException;

	boolean delete(String xuid) throws InvalidXUIDException, XSetInaccessibleException;

	boolean checkConnection();
}
