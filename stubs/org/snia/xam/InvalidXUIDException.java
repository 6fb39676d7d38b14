// Stand-in for the SNIA XAM library's exception (not served by any registry): an XUID that names
// no stored object.
package org.snia.xam;

public class InvalidXUIDException extends RuntimeException {

	public InvalidXUIDException(String xuid) {
		super("no object with XUID " + xuid);
	}
}
