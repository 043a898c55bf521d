/*
 * Untitled dialog with two buttons: each one sets a flag (networkSet or networkRetry) on the
 * context it was built with and then closes. The context must be a main instance, or the cast
 * inside the click handler fails.
 */
package com.ralririo.coupon;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class NetworkAlertDialog extends Dialog {
	private Context context;
	
	public NetworkAlertDialog(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		View customLayout = LayoutInflater.from(getContext()).inflate(
				R.layout.popupnetworkalert, null);
		// The no-title feature has to be requested before setContentView, because Android rejects
		// feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(customLayout);
		super.onCreate(savedInstanceState);
		Button btnRetry = (Button) findViewById(R.id.btnPromptRetry);
		Button btnSet = (Button) findViewById(R.id.btnPromptSet);
		// 点击监听
		btnSet.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((main)context).networkSet = true;
				dismiss();
			}
		});
		btnRetry.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((main)context).networkRetry = true;
				dismiss();
			}
		});
	}

}
