package com.dallenor.tryunderstand;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dallenor.tryunderstand.prefs.PrefsStore;
import com.dallenor.tryunderstand.remote.GoogleAccountIntegrator;

import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the phone's part for tests and the start: the stand-in server, the Google account, launching
 * the activities the app starts, and letting the main looper run.
 */
public class AppDriver {

	public static GameServer server;

	/** The server is down. */
	public static void stopServers() {
		if (server != null)
			server.stop();
		if (fixed != null)
			fixed.stop(0);
		server = null;
		fixed = null;
	}

	/** A fresh stand-in server, seeded from its data file. */
	public static GameServer startServer() throws Exception {
		stopServers();
		server = new GameServer(GameServer.DATA).start(GameServer.PORT);
		return server;
	}

	/** In place of the game server: one that answers every request with body. */
	public static void answerAll(String body) throws Exception {
		stopServers();
		fixed = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), GameServer.PORT), 0);
		fixed.createContext("/", ex -> {
			byte[] bytes = body.getBytes("UTF-8");
			ex.sendResponseHeaders(200, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		fixed.start();
	}

	private static HttpServer fixed;

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static Account addGoogleAccount(String email, String token) {
		ShadowAccountManager am = shadowOf(AccountManager.get(app()));
		Account account = new Account(email, "com.google");
		am.addAccount(account);
		am.addAuthenticator("com.google");
		AccountManager.get(app()).setAuthToken(account, GoogleAccountIntegrator.AUTH_TOKEN_TYPE, token);
		return account;
	}

	/**
	 * The player allows the app to use the account: answers the access request SplashActivity
	 * started, after the account manager holds a new token.
	 */
	public static void grantGoogleAccess(Activity splash, Account account, String token) {
		ShadowActivity shadow = shadowOf(splash);
		ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
		waitFor(() -> (request[0] = shadow.getNextStartedActivityForResult()) != null
				&& request[0].requestCode == GoogleAccountIntegrator.REQUEST_CODE);
		AccountManager.get(app()).setAuthToken(account, GoogleAccountIntegrator.AUTH_TOKEN_TYPE, token);
		shadow.receiveResult(request[0].intent, Activity.RESULT_OK, null);
	}

	/** A seeded player's phone: from the app's start (quick start) to the main menu. */
	public static Activity mainMenu(String login) throws Exception {
		signIn(login, login + "-secret");
		return follow(startApp());
	}

	/** Stored credentials of a seeded player, as a registration leaves them. */
	public static void signIn(String login, String password) {
		PrefsStore.saveCredentials(app(), new PrefsStore.Credentials(login, password));
	}

	/** Runs the main looper until cond holds; fails after 15 s. */
	public static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private static Map<Activity, ActivityController<?>> controllers = new HashMap<>();

	public static <T extends Activity> T launch(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	/** The player comes back to a screen. */
	public static void resume(Activity activity) {
		controllers.get(activity).pause().resume();
	}

	/** The screen goes away. */
	public static void destroy(Activity activity) {
		controllers.remove(activity).pause().stop().destroy();
	}

	/** SplashActivity, started from the launcher's intent. */
	public static Activity startApp() throws Exception {
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return launch(intent);
	}

	@SuppressWarnings("unchecked")
	public static Activity launch(Intent intent) throws Exception {
		return launch((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	/**
	 * Waits until from starts another of the app's activities, then launches it. The account
	 * manager's own access screen (no component) is passed over.
	 */
	public static Activity follow(Activity from) throws Exception {
		ShadowActivity shadow = shadowOf(from);
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadow.getNextStartedActivity()) != null && next[0].getComponent() != null);
		return launch(next[0]);
	}

	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	public static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Whether a visible view of the screen shows exactly this text. */
	public static boolean shows(Activity activity, String text) {
		ArrayList<View> views = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : views)
			if (v.isShown() && text.equals(((TextView) v).getText().toString()))
				return true;
		return false;
	}

	public static void clickItem(ListActivity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.list);
		View item = list.getAdapter().getView(position, null, list);
		list.performItemClick(item, position, position);
	}

	/** The rows of a list screen, as its adapter builds them. */
	public static View item(ListActivity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.list);
		return list.getAdapter().getView(position, null, list);
	}

	public static int items(ListActivity activity) {
		return ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount();
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	public static void waitForToast(String text) {
		waitFor(() -> text.equals(toast()));
	}
}
