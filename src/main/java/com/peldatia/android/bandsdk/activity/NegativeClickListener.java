package com.peldatia.android.bandsdk.activity;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * "No" on the exit dialog: the dialog closes and the sign-in goes on.
 */
class NegativeClickListener implements DialogInterface.OnClickListener {

	NegativeClickListener(Activity activity) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
