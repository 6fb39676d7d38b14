// Stand-in for the IAIK security provider (not served by any registry): registers BouncyCastle,
// which does the cryptographic work of the iaik stand-ins.
package iaik.security.provider;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class IAIK {

	public static void addAsJDK14Provider() {
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}
}
