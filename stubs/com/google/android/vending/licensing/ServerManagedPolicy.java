// Stand-in for the licence server's client library (not served by any registry here).
package com.google.android.vending.licensing;

import android.content.Context;

/** The policy handed to LicenseChecker; with no server there is nothing for it to keep. */
public class ServerManagedPolicy
{
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator)
	{
	}
}
