/*
 * Checks how the game and explanation screens fill R.id.ad_placeholder: from the schema fetched
 * through adselector.php, from a cached copy of that schema, and from default ads when the schema
 * is empty or cannot be fetched. Each test starts a fresh seeded server with a signed-in player.
 */
package com.dallenor.ad;

import static com.dallenor.tryunderstand.AppDriver.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dallenor.tryunderstand.ExplanationActivity;
import com.dallenor.tryunderstand.GameActivity;
import com.dallenor.tryunderstand.R;
import com.dallenor.tryunderstand.remote.models.Explanation;
import com.dallenor.tryunderstand.remote.models.Goal;
import com.google.ads.AdView;
import com.mad.ad.AdStaticView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Ads on the game and explanation screens: AdManager and its providers. */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

	@Before
	public void setUp() throws Exception {
		startServer();
		signIn("masha", "masha-secret");
		// AdManager keeps the cached schema and its load counter in static fields, so they are
		// reset here or one test's cache would serve the next.
		AdManager.cachedDescriptor = null;
		AdManager.loadsCounter = 0;
	}

	private static LinearLayout placeholder(Activity screen) {
		LinearLayout ll = (LinearLayout) screen.findViewById(R.id.ad_placeholder);
		// The ad is added asynchronously, so this runs the main looper until the placeholder holds
		// exactly one child.
		waitFor(() -> ll.getChildCount() == 1);
		return ll;
	}

	private static Activity explanationScreen() {
		return launch(ExplanationActivity.class, ExplanationActivity.createIntent(app(), new Explanation(2, "дерево", false)));
	}

	private static long schemaRequests() {
		return server.requests.stream().filter(r -> r.contains("adselector.php")).count();
	}

	@Test
	public void schemaPutsFirstProviderIntoPlaceholder() throws Exception {
		Activity game = launch(GameActivity.class, GameActivity.getIntent(app(), new Goal(2, false, 1, "загадка", 0, 0)));
		AdStaticView banner = (AdStaticView) placeholder(game).getChildAt(0);
		waitFor(() -> banner.getChildCount() == 1 && banner.getChildAt(0) instanceof ImageView);
		assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("/adselector.php?protover=1&username=masha")));
		assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("/banners.php?space=1001&partner=77")));
	}

	@Test
	public void cachedSchemaServesFourScreensThenIsFetchedAgain() {
		// Screens 1 to 5 expect one adselector.php request, so the first fetch also serves the
		// next four screens; screens 6 and 7 expect two, the sixth fetching again.
		for (int i = 1; i <= 7; i++) {
			placeholder(explanationScreen());
			assertEquals(i < 6 ? 1 : 2, schemaRequests());
		}
	}

	@Test
	public void emptyOrFailedSchemaFallsBackToDefaultAds() throws Exception {
		answerAll("");
		Activity screen = explanationScreen();
		LinearLayout ll = placeholder(screen);
		// An empty schema still yields an AdView with the default text, and destroying the screen
		// must empty the placeholder.
		assertEquals("AdMob 0000000000000000", ((AdView) ll.getChildAt(0)).getText().toString());
		destroy(screen);
		assertEquals(0, ll.getChildCount());

		// Cleared so that this screen asks the now stopped server instead of reusing what the
		// first screen stored.
		AdManager.cachedDescriptor = null;
		stopServers();
		assertTrue(placeholder(explanationScreen()).getChildAt(0) instanceof AdView);
	}
}
