/*
 * Shows the words the user can still explain. Each time the screen resumes, it asks the user API
 * for explanations, keeps only those whose getCreated() is false, and lists them through the
 * ListActivity item maps under the key "explanation". Requests go through a CachedUserApi whose
 * networking listener shows and hides a progress dialog around them. Tapping a row opens
 * ExplanationActivity for that explanation. A load error or an empty filtered list closes the
 * screen.
 */
package com.dallenor.tryunderstand;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dallenor.tryunderstand.remote.CachedUserApi;
import com.dallenor.tryunderstand.remote.UserApi;
import com.dallenor.tryunderstand.remote.models.Explanation;

import java.util.HashMap;
import java.util.Map;

/**
 * Список слов доступных для пояснения.
 */
public class ExplanationsListActivity extends ListActivity {

	private UserApi userApi;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setHeaderDrawable(R.drawable.title_words_today);
        setCommentText(getString(R.string.explanations_list_comment));
		// The listener is set before the API is stored in userApi, so requests started from
		// onResume already run with it in place.
		CachedUserApi cua = new CachedUserApi(this, getRemoting());
		cua.setNetworkingListener(new CachedUserApi.NetworkingListener() {
			@Override
			public void onRequestStarted() {
				showProgressDialog(R.string.progress_title_retreiving, R.string.progress_msg_please_wait);
			}

			@Override
			public void onRequestCompleted() {
				hideProgressDialog();
			}
		});
		userApi = cua;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loading here rather than in onCreate refetches the list every time the screen comes back
		// to the foreground, and the rows are rebuilt from the API's latest answer.
		loadWords();
	}
	
	private void loadWords() {
		userApi.getExplanations(new UserApi.OnExplanationsListListner() {
			@Override
			public void onSuccess(Explanation[] explanations) {
				createItems(explanations);
			}
			
			@Override
			public void onError(int err) {
				networkingError(err);
				// Without the list the screen has nothing to show, so it closes right after
				// reporting the error.
				finish();
			}
		});
	}
	
	private void createItems(Explanation[] explanations) {
		// Clearing first keeps a reload from appending copies of the rows already shown.
		removeAllItems();
		// если подходящих слов не найдено, то выкидываем пользователя
		int count = 0;
		for (Explanation explanation : explanations) {
			if (! explanation.getCreated()) {
				createItem(explanation);
				count ++;
			}
		}
		// Example: three explanations that all have getCreated() true add no rows, so count stays
		// 0 and the dialog's button finishes the activity.
		if (count == 0) {
			showMessageDialog(R.string.title_words_list, R.string.no_more_words, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		}
	}
	
	@Override
	public void onItemClicked(Map<String, ?> objectInfo) {
		// The key must match the one written in createItem.
		Explanation explanation = (Explanation) objectInfo.get("explanation");
		startActivity(ExplanationActivity.createIntent(this, explanation));
	}

	@Override
	public void onItemGetView(Map<String, ?> objectInfo, View view) {
		Explanation e = (Explanation) objectInfo.get("explanation");
		TextView tv = (TextView) view.findViewById(R.id.word_item_word);
		tv.setText(e.getWord());
	}

	@Override
	public int getLayoutResId() {
		return R.layout.explain_word_item;
	}

	private void createItem(Explanation explanation) {
		Map<String, Object> obj = new HashMap<String, Object>();
		obj.put("explanation", explanation);
		addItem(obj);
	}
}
