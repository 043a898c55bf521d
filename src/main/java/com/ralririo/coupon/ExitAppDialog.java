package com.ralririo.coupon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Asks before leaving the app: OK finishes the activity that shows it, Cancel only closes the
 * prompt.
 */
public class ExitAppDialog extends AlertDialog {

	public ExitAppDialog(final Context context) {
		super(context);
		setTitle(R.string.exit_app_title);
		setMessage(context.getString(R.string.exit_app_msg));
		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				((Activity)context).finish();
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (DialogInterface.OnClickListener) null);
	}
}
