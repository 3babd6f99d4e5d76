package com.dallenor.tryunderstand.remote;

import static com.dallenor.tryunderstand.AppDriver.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dallenor.tryunderstand.AboutActivity;
import com.dallenor.tryunderstand.ExplanationsListActivity;
import com.dallenor.tryunderstand.GamesListActivity;
import com.dallenor.tryunderstand.NominationsListActivity;
import com.dallenor.tryunderstand.R;
import com.dallenor.tryunderstand.TopTableActivity;
import com.dallenor.tryunderstand.UserStatActivity;
import com.dallenor.tryunderstand.remote.models.Goal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Remoting's signing, error mapping and offline path; CachedUserApi's reuse and refresh. */
@RunWith(RobolectricTestRunner.class)
public class RemotingTest {
	private Activity holder;

	@Before
	public void setUp() throws Exception {
		startServer();
		signIn("masha", "masha-secret");
		// Remoting needs an activity to run on; AboutActivity serves only as that host.
		holder = launch(AboutActivity.class, new Intent());
	}

	/** The error resource getGoals reports, or 0 on success. */
	private int goalsError() {
		// -1 means no callback yet, and waitFor polls until onSuccess or onError replaces it; the
		// one-element array lets the anonymous listener write the value.
		int[] result = {-1};
		new UserApi(new Remoting(holder)).getGoals(new UserApi.OnGoalListListener() {
			public void onSuccess(Goal[] goals) {
				result[0] = 0;
			}

			public void onError(int description) {
				result[0] = description;
			}
		});
		waitFor(() -> result[0] != -1);
		return result[0];
	}

	@Test
	public void requestsAreSignedWithThePassword() throws Exception {
		assertEquals(0, goalsError());
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec("masha-secret".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		// HMAC-SHA1 keyed with the password, over username, mod and action joined as a query;
		// %040X gives 40 uppercase hex digits, zero-padded when the leading bytes are small.
		String hmac = String.format("%040X", new BigInteger(1,
				mac.doFinal("username=masha&mod=goals&action=ulist".getBytes(StandardCharsets.UTF_8))));
		assertTrue(server.requests.get(0).contains("hmac=" + hmac));

		// Signing in again with another password changes the signing key, so the server's check
		// fails and the call reports the invalid-hmac string.
		signIn("masha", "wrong");
		assertEquals(R.string.error_invalid_hmac, goalsError());
	}

	@Test
	public void errorLinesMapToTheirStrings() throws Exception {
		String[] lines = {"invalid version", "server update", "invalid hmac", "user exists", "invalid google token",
				"user not exists", "invalid goal", "invalid answer", "invalid explanation", "vote explanation exists",
				"invalid nomination", "invalid user", "ratings update", "something else"};
		int[] strings = {R.string.error_update_required, R.string.error_server_service, R.string.error_invalid_hmac,
				R.string.error_user_exists, R.string.error_invalid_google_token, R.string.error_user_not_exists,
				R.string.error_invalid_goal, R.string.error_answer_invalid, R.string.error_invalid_explanation,
				R.string.error_vote_explanation_exist, R.string.error_invalid_nomination, R.string.error_invalid_user,
				R.string.error_ratings_update, R.string.error_internal};
		for (int i = 0; i < lines.length; i++) {
			answerAll("Error: " + lines[i]);
			// The line text is the assertion message, so a failure names the line that mapped
			// wrongly; "something else" shows that an unknown line falls back to error_internal.
			assertEquals(lines[i], strings[i], goalsError());
		}
	}

	@Test
	public void offlineScreensShowErrorAndClose() throws Exception {
		// With no server to reach, each screen below must report the offline error as a toast and
		// finish.
		stopServers();
		Intent[] screens = {new Intent(app(), GamesListActivity.class), new Intent(app(), ExplanationsListActivity.class),
				new Intent(app(), NominationsListActivity.class), TopTableActivity.createIntent(app(), "guesses"),
				UserStatActivity.createIntent(app(), "masha")};
		for (Intent intent : screens) {
			Activity screen = launch(intent);
			// Finishing follows the failed request, so it is polled.
			waitFor(screen::isFinishing);
			assertEquals(app().getString(R.string.error_offline), toast());
		}
		// A direct API call gets the same offline error as the screens.
		assertEquals(R.string.error_offline, goalsError());
	}

	@Test
	public void cachedGoalsAreReusedUntilTheyAreOld() {
		CachedUserApi api = new CachedUserApi(holder, new Remoting(holder));
		Goal[][] goals = new Goal[1][];
		UserApi.OnGoalListListener listener = new UserApi.OnGoalListListener() {
			public void onSuccess(Goal[] list) {
				goals[0] = list;
			}

			public void onError(int description) {
			}
		};
		api.getGoals(listener);
		waitFor(() -> goals[0] != null);
		goals[0] = null;
		api.getGoals(listener);
		// There is no waitFor here: a fresh cache answers synchronously, and the request count
		// stays at the first fetch.
		assertNotNull(goals[0]);
		assertEquals(1, server.requests.size());

		// Backdating the stored fetch time by 16 minutes in the "reloadCache" preferences makes
		// the cache count as old.
		holder.getSharedPreferences("reloadCache", Context.MODE_PRIVATE).edit()
				.putLong("lastTimeGoals", System.currentTimeMillis() - 16 * 60 * 1000).commit();
		goals[0] = null;
		api.getGoals(listener);
		// An old cache is not handed to the listener before the reload; the answer comes only
		// after a second request.
		assertNull(goals[0]);
		waitFor(() -> goals[0] != null);
		assertEquals(2, server.requests.size());
	}
}
