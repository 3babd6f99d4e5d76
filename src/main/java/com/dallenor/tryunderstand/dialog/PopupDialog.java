/*
 * Shows a layout resource in an untitled dialog; the constructor keeps the layout id, and onCreate
 * inflates it and wires its R.id.button_dismiss view to dismiss.
 */
package com.dallenor.tryunderstand.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.dallenor.tryunderstand.R;

/**
 * Dialog without a title that shows the given layout and closes on its R.id.button_dismiss.
 */
public class PopupDialog extends Dialog {

	public PopupDialog(Context context, int layoutResId) {
		super(context);
		this.layoutResId = layoutResId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, because Android rejects
		// it once content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layoutResId);
		findViewById(R.id.button_dismiss).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	private int layoutResId;
}
