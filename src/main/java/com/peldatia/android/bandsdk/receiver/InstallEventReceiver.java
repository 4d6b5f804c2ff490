package com.peldatia.android.bandsdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.peldatia.android.bandsdk.network.BandApiRest;
import com.peldatia.android.bandsdk.network.BandProtocols;
import com.peldatia.android.bandsdk.reponse.ApiResult;

import java.util.concurrent.Executors;

/**
 * <pre>
 * 이벤트를 수신하면 밴드 API 를 호출하고 그 결과를 로그로 남기는 receiver 이다.
 * </pre>
 */
public class InstallEventReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Builds the request URL with two empty arguments on every broadcast, whatever the intent
        // holds.
        String url = BandProtocols.requestJoingBand("", "");

        final BandApiRest restApi = new BandApiRest(url, false);
        final PendingResult pendingResult = goAsync();
        // onReceive runs on the main thread, where the platform refuses network calls: the API call
        // runs on a pool thread, and every failure, thrown or returned, is only logged.
        Executors.newCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ApiResult apiResult = restApi.doWork();
                    if (apiResult.isSuccess()) {
                        Log.d("BAND-SDK", "onReceive success : " + apiResult.toString());
                    } else {
                        Log.e("BAND-SDK", "onReceive fail : " + apiResult.toString());
                    }
                } catch (Exception e) {
                    Log.e("BAND-SDK", "onReceive fail", e);
                } finally {
                    pendingResult.finish();
                }
            }
        });
    }
}
