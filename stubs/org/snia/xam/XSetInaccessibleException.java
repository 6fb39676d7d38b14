// Stand-in for the SNIA XAM library's exception (not served by any registry): a stored object that
// cannot be read or removed.
package org.snia.xam;

public class XSetInaccessibleException extends RuntimeException {

	public XSetInaccessibleException(String xuid) {
		super("object " + xuid + " is not accessible");
	}
}
