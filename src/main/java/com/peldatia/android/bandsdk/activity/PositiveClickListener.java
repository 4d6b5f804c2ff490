/*
 * Finishes the sign-in activity with RESULT_CANCELED, which BandManagerImpl.onActivityResult turns
 * into the listener's onCancel.
 */
package com.peldatia.android.bandsdk.activity;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * "Yes" on the exit dialog: the sign-in ends cancelled.
 */
class PositiveClickListener implements DialogInterface.OnClickListener {
	private final Activity activity;

	PositiveClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.setResult(Activity.RESULT_CANCELED);
		activity.finish();
	}
}
