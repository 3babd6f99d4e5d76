/*
 * Lists the guessing games made by other players. On each resume it fetches goals through a
 * CachedUserApi, keeps only those whose getAwarded() is false, and stores each one as a row map
 * under the key "goal". A row shows the goal's text, its awards count and its vote rating as
 * digits and stars; the rating block is hidden when there are no votes. Tapping a row opens
 * GameActivity for that goal. A fetch error or an empty filtered list closes the screen.
 */
package com.dallenor.tryunderstand;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dallenor.tryunderstand.remote.CachedUserApi;
import com.dallenor.tryunderstand.remote.UserApi;
import com.dallenor.tryunderstand.remote.models.Goal;
import com.dallenor.tryunderstand.view.StarsRate;

import java.util.HashMap;
import java.util.Map;

/**
 * Список угадываний слов созданных другими игроками.
 */
public class GamesListActivity extends ListActivity {

	private UserApi userApi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHeaderDrawable(R.drawable.title_games_today);
        setCommentText(getString(R.string.games_list_comment));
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
		// Loading in onResume rebuilds the list each time the user returns, for example after
		// GameActivity finishes.
		loadGoals();
	}

	private void loadGoals() {
		userApi.getGoals(new UserApi.OnGoalListListener() {
			@Override
			public void onSuccess(Goal[] goals) {
				createItems(goals);
			}

			@Override
			public void onError(int err) {
				networkingError(err);
				finish();
			}
		});
	}
	
	private void createItems(Goal[] goals) {
		// Clearing first keeps a reload from duplicating the rows already shown.
		removeAllItems();
		// если подходящих слов не найдено, то выкидываем пользователя
		int count = 0;
		for (Goal goal : goals) {
			if (! goal.getAwarded()) {
				createItem(goal);
				count ++;
			}
		}
		// When no unawarded goals remain, the dialog's button finishes the activity, so the user
		// is sent back instead of being left on an empty list.
		if (count == 0) {
			showMessageDialog(R.string.title_games_list, R.string.no_more_games, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		}
	}
	
	@Override
	public void onItemClicked(Map<String, ?> objectInfo) {
		// Reads back the key stored by createItem.
		Goal goal = (Goal) objectInfo.get("goal");
		startActivity(GameActivity.getIntent(this, goal));
	}

	@Override
	public void onItemGetView(Map<String, ?> objectInfo, View view) {
		Goal goal = (Goal) objectInfo.get("goal");
		TextView tv = (TextView) view.findViewById(R.id.game_item_text);
		tv.setText(goal.getData());
		tv = (TextView) view.findViewById(R.id.game_item_guess_count);
		// The awards count fills the format argument of game_item_info_guess_count.
		tv.setText(getString(R.string.game_item_info_guess_count, goal.getAwards()));
		tv = (TextView) view.findViewById(R.id.game_item_rate_digits);
		tv.setText(getString(R.string.game_item_rate_digits, goal.getVotes()));
		StarsRate sr = (StarsRate) view.findViewById(R.id.game_item_rate_starts);
		sr.setRate(goal.getVotes());
		View v = view.findViewById(R.id.rate_block);
		// Example: a getVotes() of 0 or below hides the whole rate block, while 3.5 shows it with
		// both digits and stars.
		v.setVisibility(goal.getVotes() <= 0f ? View.GONE : View.VISIBLE);
	}

	@Override
	public int getLayoutResId() {
		return R.layout.game_item;
	}

	private void createItem(Goal goal) {
		Map<String, Object> obj = new HashMap<String, Object>();
		obj.put("goal", goal);
		addItem(obj);
	}
}
