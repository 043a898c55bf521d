/*
 * Untitled dialog that asks for an email address, prefilled from the "email" entry that
 * CouponDBAdapter stores. Send checks the text with checkEmail; a bad address shows a toast and
 * leaves the dialog open. A good address is saved back to the config, handed to the
 * CouponDetailActivity context through strEmail and sendState, and the dialog closes. Cancel only
 * closes it.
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
import android.widget.Toast;

import com.ralririo.coupon.db.CouponDBAdapter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShareDialog extends Dialog {
	private CouponDBAdapter dbAdapter;	//数据库
	Context context;
	ShareDialogListener listener;

	public ShareDialog(Context context) {
		super(context);
		this.context = context;
	}

	public ShareDialog(Context context, int theme, ShareDialogListener listener) {
		super(context, theme);
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		View customLayout = LayoutInflater.from(getContext()).inflate(
				R.layout.popupshare, null);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(customLayout);
		super.onCreate(savedInstanceState);
        EditText mail = (EditText) findViewById(R.id.editEmail);
        dbAdapter = CouponDBAdapter.get(getContext());	// get the database
		// get email info
		String email = dbAdapter.getConfig("email");
		// getConfig gives null when no address was saved, and the field then keeps the layout's
		// default text.
		if(email != null){
			mail.setText(email);
		}
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		Button btnSend = (Button) findViewById(R.id.btnSend);
		// listeners
		btnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText mail = (EditText) findViewById(R.id.editEmail);
				String strMail = String.valueOf(mail.getText());
				if(!checkEmail(strMail)){
					Toast.makeText(context, "请检查E-mail地址", Toast.LENGTH_SHORT).show();
				}
				else{
					// The context must be a CouponDetailActivity; the address reaches it only
					// through these fields.
					CouponDetailActivity detail = (CouponDetailActivity)context;
					// save email info
					dbAdapter.setConfig("email", strMail);
					detail.strEmail = strMail;
					detail.sendState = true;
					dismiss();
				}
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	private boolean checkEmail(String mail){
		String chk = "([a-z0-9A-Z]+[-|\\._]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}";
        Pattern regex = Pattern.compile(chk,Pattern.CASE_INSENSITIVE);
        Matcher matcher = regex.matcher(mail);
        return matcher.matches();
	}
	public interface ShareDialogListener {
		public void onSendClick();
		public void onCancelClick();
	}
}
