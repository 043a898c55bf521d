package com.ralririo.coupon;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;

/**
 * About box. Feedback only sets a flag on the owning main activity before dismissing, and main
 * opens the feedback dialog, so context must be a main instance.
 */
public class AboutDialog extends Dialog {
	private Context context;

	public AboutDialog(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		View customLayout = LayoutInflater.from(getContext()).inflate(
				R.layout.popupabout, null);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(customLayout);
		super.onCreate(savedInstanceState);
		Button btnGotit = (Button) findViewById(R.id.btnGotit);
		Button btnFeedback = (Button) findViewById(R.id.btnFeedback);
		btnGotit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		btnFeedback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((main)context).feedbackDlg = true;
				dismiss();
			}
		});
	}

}
