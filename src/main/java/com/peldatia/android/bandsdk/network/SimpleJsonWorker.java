/*
 * Runs one BandApiRest request off the calling thread and reports the outcome on the Android main
 * thread. execute() hands the worker to a thread pool, run() makes the blocking doWork() call
 * there, and the result reaches onSuccess or onError as a JSONObject.
 */
package com.peldatia.android.bandsdk.network;

import android.os.Handler;
import android.os.Looper;

import com.peldatia.android.bandsdk.listener.BandJsonListener;
import com.peldatia.android.bandsdk.reponse.ApiResult;

import java.util.concurrent.Executors;

/**
 * simple async-worker for requesting restful api
 */
public class SimpleJsonWorker implements Runnable {
	BandJsonListener listener;
	private BandApiRest apiRest;

	public SimpleJsonWorker(String accessToken, BandJsonListener listener, String url, String apiKey) {
		this.apiRest = new BandApiRest(url, accessToken, apiKey);
		this.listener = listener;
	}

	public SimpleJsonWorker(String accessToken, BandJsonListener listener, boolean encrypt) {
		this.apiRest = new BandApiRest(accessToken, encrypt);
		this.listener = listener;
	}

	public void execute() {
		// Each call creates a new cached thread pool to run this worker once.
		Executors.newCachedThreadPool().execute(this);
	}

	@Override
	public void run() {
		final ApiResult result = apiRest.doWork();
		if (result.isSuccess()) {
			// Posting to the main looper means listener callbacks always run on the UI thread,
			// whichever thread ran doWork.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onSuccess(result.toJSONObject());
				}
			});
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onError(result.toJSONObject());
				}
			});
		}
	}
}
