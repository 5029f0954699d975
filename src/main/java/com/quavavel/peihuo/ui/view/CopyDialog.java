/*
 * A dialog whose layout container, when clicked, copies U.copyText to the clipboard and closes.
 * The text is read at click time, not when the dialog is shown.
 */
package com.quavavel.peihuo.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.LinearLayout;

import com.quavavel.peihuo.R;
import com.quavavel.peihuo.utils.U;

public class CopyDialog extends Dialog implements View.OnClickListener {
	LinearLayout mlayout_dialog;
	Context mContext;

	public CopyDialog(Context context, int theme) {
		super(context, theme);
		this.mContext = context;
	}

	public CopyDialog(Context context) {
		super(context);
		this.mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.dialog_copy);
		mlayout_dialog = (LinearLayout) findViewById(R.id.linearLayout_dialog_copy);
		// The whole container area acts as the single click target.
		mlayout_dialog.setOnClickListener(this);

	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		// Uses the older android.text ClipboardManager, which is why deprecation is suppressed,
		// and sets plain text.
		ClipboardManager clip1 = (ClipboardManager)this.mContext.getSystemService(Context.CLIPBOARD_SERVICE);
		clip1.setText(U.copyText);
		this.dismiss();
	}
}
