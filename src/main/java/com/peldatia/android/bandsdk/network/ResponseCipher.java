package com.peldatia.android.bandsdk.network;

/**
 * response cipher to decrypt response data.
 */
public interface ResponseCipher {

	/**
	 * Returns plain text for the given encrypted response body.
	 */
	String decrypt(String encrypted);

}
