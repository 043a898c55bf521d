/*
 * Shows a dialog that collects feedback text and an email address. Submit copies both into fields
 * of the `main` activity that opened it, sets its feedback flag, then closes. Cancel only closes.
 */
package com.ralririo.coupon;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

public class FeedbackDialog  extends Dialog {
	
	private Context context;
	
	public FeedbackDialog(Context context) {
		super(context);
		this.context=context;
	}
	protected void onCreate(Bundle savedInstanceState) {

		// The layout is inflated without a parent. requestWindowFeature must come before
		// setContentView, or the window feature request fails.
		View customLayout = LayoutInflater.from(getContext()).inflate(
				R.layout.popupfeedback, null);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(customLayout);
        super.onCreate(savedInstanceState);
        final Button btnCancel = (Button)findViewById(R.id.btnFeedbackCancel);
        final Button btnSubmit = (Button)findViewById(R.id.btnFeedbackSubmit);
        btnSubmit.setOnClickListener(new android.view.View.OnClickListener(){
        	public void onClick(View arg0)
        	{
        		EditText etFeedback = (EditText)findViewById(R.id.edit_feedback);
        		EditText etFeedbackEmail = (EditText)findViewById(R.id.edit_feedback_email);
        		// Requires the dialog's context to be the `main` activity. Any other context makes
        		// this cast throw.
        		main m = (main)context;
        		m.feedback = true;
        		m.feedbackContent = etFeedback.getText().toString();
        		m.feedbackEmail = etFeedbackEmail.getText().toString();
        		
        		
    			// The dialog sends nothing itself. It only leaves the values on the activity.
    			FeedbackDialog.this.dismiss();
        	}
        });
        btnCancel.setOnClickListener(new android.view.View.OnClickListener(){
        	public void onClick(View arg0)
        	{
    			FeedbackDialog.this.dismiss();
        	}
        });
	}
}
