/*
 * Shows a popup with a word and a clickable row for each replacement variant, and reports the
 * chosen variant through a listener. setData must be called before the dialog is first created,
 * because onCreate inflates the word and the variant rows from those fields. The select listener
 * can be set at any time before a click.
 */
package com.dallenor.tryunderstand.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallenor.tryunderstand.R;

public class ReplaceWordPopupDialog extends PopupDialog {

	public interface OnSelectListener {
		public void onWordClick(String word);
	}

	public ReplaceWordPopupDialog(Context context) {
		super(context, R.layout.dialog_replace_word);
	}

	public void setData(String word, String[] variants) {
		this.word = word;
		this.variants = variants;
	}

	public void setOnSelectListener(OnSelectListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		insertWord(word);
		clearReplaceVariants();
		for (String variant: variants)
			insertReplaceVariant(variant);
	}

	private void insertWord(String word) {
		LinearLayout ll =
				(LinearLayout)findViewById(R.id.placeholder_word);
		LayoutInflater inflater = (LayoutInflater)
				getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.expl_err_word, null);
		TextView tv = (TextView)v.findViewById(R.id.word);
		tv.setText(word);
		// Clearing the placeholder before adding keeps only one word view if the dialog is created
		// again.
		ll.removeAllViews();
		ll.addView(v);
	}

	private void clearReplaceVariants() {
		LinearLayout ll =
				(LinearLayout)findViewById(R.id.placeholder_variants);
		ll.removeAllViews();
	}

	private void insertReplaceVariant(final String word) {
		LinearLayout ll =
				(LinearLayout)findViewById(R.id.placeholder_variants);
		LayoutInflater inflater = (LayoutInflater)
				getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.expl_err_word_linked, null);
		TextView tv = (TextView)v.findViewById(R.id.word);
		tv.setText(word);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click still dismisses the dialog when no listener is set, so the popup closes
				// either way.
				if (ReplaceWordPopupDialog.this.listener != null)
					ReplaceWordPopupDialog.this.listener.onWordClick(word);
				ReplaceWordPopupDialog.this.dismiss();
			}
		});
		ll.addView(v);
	}

	/**
	 * These fields stay null until setOnSelectListener and setData are called.
	 */
	private OnSelectListener listener = null;
	private String[] variants = null;
	private String word = null;
}
