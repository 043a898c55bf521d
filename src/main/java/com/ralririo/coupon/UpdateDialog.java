/*
 * Shows a title-less popup whose title and text come from the owning main activity's updateInfo.
 * The install button sets that activity's update flag to true and the cancel button sets it to
 * false, each before dismissing, and main's dismiss listener then acts on the flag.
 */
package com.ralririo.coupon;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ralririo.coupon.update.UpdateInfo;

public class UpdateDialog extends Dialog {
	
	/**
	 * Every use casts this to main, so the dialog only works when created by that activity.
	 */
	private Context context = null;
	
	public UpdateDialog(Context context) {
		super(context);
		this.context = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View customLayout = inflater.inflate(R.layout.popupupdate, null);
		// Must come before setContentView, because a window feature cannot be requested once
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(customLayout);
		super.onCreate(savedInstanceState);
		
		// Runs after the layout is set, since setUpdateInfo finds its text views by id.
		setUpdateInfo();
		
		Button btnCancel = (Button) findViewById(R.id.btnUpdateCancel);
		Button btnInstall = (Button) findViewById(R.id.btnUpdateInstall);
		btnInstall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((main) context).update = true; 
				// Dismissing after the flag is written lets main's dismiss listener read the
				// choice.
				UpdateDialog.this.dismiss();
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((main) context).update = false;
				UpdateDialog.this.dismiss();
			}
		});
	}
	
	public void setUpdateInfo() {
		TextView title = (TextView) findViewById(R.id.update_title);
		TextView content = (TextView) findViewById(R.id.update_content);
		UpdateInfo info = ((main)context).updateInfo;
		title.setText(info.getUpdateTitle());
		content.setText(info.getUpdateContent());
	}
}
