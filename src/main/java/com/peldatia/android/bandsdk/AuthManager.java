/*
 * Declares access-token expiry checking, token renewal on behalf of a pending call, and reads of
 * the stored token and user key.
 */
package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

public interface AuthManager {

	void requestCheckingExpiredAccessToken();

	void delegateBandListenerForRenewingAccessToken(String method, BandJsonListener bandManagerListener);
	
	String getStoredAccessToken();

	String getStoredUserKey();

}
