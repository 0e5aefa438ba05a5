// Stand-in for the licence server's client library (not served by any registry here).
package com.google.android.vending.licensing;

/** Holds what a policy would use to obscure its stored answers; this stand-in stores none. */
public class AESObfuscator
{
	public AESObfuscator(byte[] salt, String applicationId, String deviceId)
	{
	}
}
