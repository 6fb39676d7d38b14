// Stand-in for the IAIK PKCS parsing failure (not served by any registry).
package iaik.pkcs;

public class PKCSParsingException extends Exception {

	public PKCSParsingException(String message) {
		super(message);
	}
}
