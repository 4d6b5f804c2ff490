/*
 * Lazily builds one shared BandManager as a dynamic proxy whose calls all go to a
 * BandInvocationHandler made with a fresh SdkSettings, and exposes that settings' API mode and
 * logging flag to the rest of the SDK.
 */
package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.constant.BandConstants;
import com.peldatia.android.bandsdk.log.BandLogger;
import com.peldatia.android.bandsdk.log.BandLoggerFactory;

import java.lang.reflect.Proxy;

public class BandManagerFactory {

	static private volatile BandManager bandManager;

	private static BandLogger logger = BandLoggerFactory.getLogger(BandManagerFactory.class, true);
	
	private static SdkSettings settings = null;
	
	static public BandConstants.ApiMode getApiMode(){
		// Before getSingleton has run, settings is null, so the mode falls back to REAL here and
		// isLoggable falls back to false.
		return (settings == null)? BandConstants.ApiMode.REAL : settings.getApiMode();
	}
	
	static public boolean isLoggable(){
		return (settings == null)? false : settings.isLoggable();
	}
	/**
	 * Create Band Manager
	 */
	public static BandManager getSingleton() {

		if (bandManager == null) {
			logger.d("bandManager will be created.");
			// Double-checked locking: the volatile field plus the second null check inside the
			// lock mean concurrent first callers create only one proxy and one settings object.
			synchronized (BandManager.class) {
				if (bandManager == null) {
					settings = new SdkSettings();
					BandInvocationHandler handler = new BandInvocationHandler(settings);
					bandManager = (BandManager) Proxy.newProxyInstance(BandManager.class.getClassLoader(), new Class[] { BandManager.class }, handler);
				}
			}
		}
		
		

		return bandManager;
	}

}
