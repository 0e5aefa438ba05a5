// Stand-in for the licence server's client library (not served by any registry here).
package com.google.android.vending.licensing;

/** Receives the answer of a licence check. */
public interface LicenseCheckerCallback
{
	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
