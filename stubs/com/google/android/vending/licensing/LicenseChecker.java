// Stand-in for the licence server (not served by any registry here): every check is refused.
package com.google.android.vending.licensing;

import android.content.Context;

/** Answers every licence check with dontAllow; no licence can be granted through it. */
public class LicenseChecker
{
	private static final int NOT_LICENSED = 0x0123;

	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey)
	{
	}

	public void checkAccess(LicenseCheckerCallback callback)
	{
		callback.dontAllow(NOT_LICENSED);
	}

	public void onDestroy()
	{
	}
}
