/*
 * Lists all nominations. On creation it fetches them once through a plain UserApi, shows its own
 * progress dialog for the request, and fills the list with one row per nomination under the key
 * "nomination", each showing its name. Tapping a row opens TopTableActivity with that nomination's
 * id. A fetch error closes the screen.
 */
package com.dallenor.tryunderstand;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dallenor.tryunderstand.remote.UserApi;
import com.dallenor.tryunderstand.remote.models.Nomination;

import java.util.HashMap;
import java.util.Map;

/**
 * Список всех номинаций.
 */
public class NominationsListActivity extends ListActivity {

	private UserApi userApi;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// There is no CachedUserApi or networking listener here, so loadNominations shows and
		// hides the progress dialog itself.
		userApi = new UserApi(getRemoting());
		setHeaderDrawable(R.drawable.title_tops);
		removeComment();
		// Loaded once in onCreate rather than in onResume, so the list is not refetched when
		// returning from TopTableActivity.
		loadNominations();
	}
	
	@Override
	public void onItemClicked(Map<String, ?> objectInfo) {
		Nomination n = (Nomination) objectInfo.get("nomination");
		startActivity(TopTableActivity.createIntent(this, n.getId()));
	}

	@Override
	public void onItemGetView(Map<String, ?> objectInfo, View view) {
		Nomination n = (Nomination) objectInfo.get("nomination");
		TextView tv = (TextView) view.findViewById(R.id.nomination_item_name);
		tv.setText(n.getName());
	}

	@Override
	public int getLayoutResId() {
		return R.layout.nomination_item;
	}

	private void loadNominations() {
		showProgressDialog(R.string.progress_title_retreiving, R.string.progress_msg_please_wait);
		userApi.getNominations(new UserApi.OnNominationsList() {
			
			@Override
			public void onSuccess(Nomination[] nominations) {
				hideProgressDialog();
				fillList(nominations);
			}
			
			@Override
			public void onError(int err) {
				networkingError(err);
				finish();
			}
		});
	}
	
	private void fillList(Nomination[] nominations) {
		// Every nomination becomes a row with no filtering, and an empty result leaves an empty
		// list open.
		removeAllItems();
		for (Nomination n : nominations) {
			Map<String, Object> obj = new HashMap<String, Object>();
			obj.put("nomination", n);
			addItem(obj);
		}
	}
}
