/*
 * Lets the user answer the goal passed in the starting intent. The goal's text is shown, and the
 * typed answer is first checked locally against the goal's answer hash; only a match is sent to
 * the server with checkGoal. A wrong answer, found locally or reported by the server as
 * error_answer_invalid, shows a toast and clears the field. A correct one shows a toast, opens
 * VoteActivity when the server returns any votes, and finishes. Server requests use a
 * CachedUserApi whose listener wraps them in a progress dialog.
 */
package com.dallenor.tryunderstand;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dallenor.tryunderstand.remote.CachedUserApi;
import com.dallenor.tryunderstand.remote.UserApi;
import com.dallenor.tryunderstand.remote.models.Goal;
import com.dallenor.tryunderstand.remote.models.Vote;
import com.dallenor.tryunderstand.view.LargeBtn;

/**
 * Продемонстрировать своё понимание загаданного слова.
 */
public class GameActivity extends DesignedActivity {

	private EditText answer;
	private Goal goal;
	private UserApi userApi;

	/**
	 * Builds the intent that onCreate reads; the goal travels as a Serializable extra under the
	 * key "goal".
	 */
	public static Intent getIntent(Context context, Goal goal) {
		Intent intent = new Intent(context, GameActivity.class);
		intent.putExtra("goal", goal);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game);
        showAds(R.id.ad_placeholder);
		LargeBtn b = (LargeBtn) findViewById(R.id.button_send);
		b.setText(getString(R.string.button_send));
		// This assumes the activity was started through getIntent(Context, Goal); without that
		// extra, this line or the next one fails.
		goal = (Goal) getIntent().getExtras().getSerializable("goal");
		TextView tv = (TextView) findViewById(R.id.text_game_question);
		tv.setText(goal.getData());
		answer = (EditText) findViewById(R.id.game_user_answer);
		answer.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					checkAnswer();
				}
				// Returning true marks every editor action as consumed, including actions other
				// than Done, which do nothing.
				return true;
			}
		});
		initKeyboardHidden();
		findViewById(R.id.button_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkAnswer();
			}
		});
		CachedUserApi cua = new CachedUserApi(this, getRemoting());
		cua.setNetworkingListener(new CachedUserApi.NetworkingListener() {
			@Override
			public void onRequestStarted() {
				showProgressDialog(R.string.progress_title_check_answer, R.string.progress_msg_please_wait);
			}
			@Override
			public void onRequestCompleted() {
	            hideProgressDialog();				
			}
		});
		userApi = cua;
		hideKeyboard();
	}

	private void checkAnswer() {
		final String ans = answer.getText().toString();
		// Only answers that pass goal.checkAnswerHash are sent to the server; others are rejected
		// with no request made.
		if (goal.checkAnswerHash(ans)) {
			startChecking(ans);
		} else {
			answerInvalid(ans);
		}
	}

	private void startChecking(final String ans) {
		userApi.checkGoal(goal.getId(), ans, new UserApi.OnGoalCheckListener() {
			@Override
			public void onSuccess(Vote[] votes) {
				answerValid(ans, votes);
			}

			@Override
			public void onError(int err) {
				// The server's rejection arrives as the error_answer_invalid string id, so it is
				// handled like a local mismatch and not as a networking failure.
				if (err == R.string.error_answer_invalid) {
					answerInvalid(ans);
				} else {
					networkingError(err);
				}
			}
		});
	}

	private void answerInvalid(final String ans) {
		// The error string takes the rejected answer as its format argument, so the toast repeats
		// what was typed before the field is cleared.
		Toast.makeText(this, getString(R.string.error_answer_invalid, ans), Toast.LENGTH_SHORT).show();
		answer.setText("");
		answer.requestFocus();
	}

	private void answerValid(final String ans, Vote[] votes) {
		Toast.makeText(this, getString(R.string.info_valid_answer, ans), Toast.LENGTH_SHORT).show();
		// An empty votes array skips VoteActivity, but the game still finishes below.
		if (votes.length > 0) {
			startActivity(VoteActivity.createIntent(this, ans, votes));
		}
		finish();
	}

	private void hideKeyboard() {
		final InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(answer.getWindowToken(), 0);
	}
}
