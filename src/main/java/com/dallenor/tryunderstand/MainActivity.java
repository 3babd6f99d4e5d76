/*
 * Main menu. It labels the five large buttons, gives each of them the longest label as its max
 * text, and wires each button to open its screen. On creation it also fetches server messages and
 * shows at most one that has not been seen yet, as an HTML dialog. Closing that dialog fetches
 * again, so unseen messages appear one after another. The id of the last shown message is kept in
 * PrefsStore, and messages with an id at or below it are skipped.
 */
package com.dallenor.tryunderstand;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.dallenor.tryunderstand.prefs.PrefsStore;
import com.dallenor.tryunderstand.remote.MessagesApi;
import com.dallenor.tryunderstand.remote.models.Message;
import com.dallenor.tryunderstand.view.LargeBtn;

/**
 * Простое меню.
 */
public class MainActivity extends DesignedActivity {

    private MessagesApi msgApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        initButtonTexts();
        msgApi = new MessagesApi(getRemoting());
        loadMessages();
	}

	private void initButtonTexts() {
		// Ends up as the longest label. A second pass hands it to every button, because it is only
		// known after the first loop has seen all five strings.
		String maxText = "";
		int[] buttons = new int[] {R.id.button_start_game, R.id.button_explain, R.id.button_tops, R.id.button_my_stat, R.id.button_about};
		int[] strings = new int[] {R.string.button_start_game, R.string.button_explain, R.string.button_tops, R.string.button_my_stat, R.string.button_about};
		int i;
		for (i = 0; i < buttons.length; i ++) {
			LargeBtn b = (LargeBtn) findViewById(buttons[i]);
			String str = getString(strings[i]);
			b.setText(str);
			if (maxText.length() < str.length()) {
				maxText = str;
			}
		}
		for (i = 0; i < buttons.length; i ++) {
			LargeBtn b = (LargeBtn) findViewById(buttons[i]);
			b.setMaxText(maxText);
		}
		Button btn = (Button) findViewById(R.id.button_start_game);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, GamesListActivity.class));
			}
		});
		btn = (Button) findViewById(R.id.button_explain);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, ExplanationsListActivity.class));
			}
		});
		btn = (Button) findViewById(R.id.button_my_stat);
		btn.setOnClickListener(new View.OnClickListener() {
			// The credentials are read once, when this listener is created, not on each click, so
			// the login used is the one stored when the menu was built.
			PrefsStore.Credentials creds = PrefsStore.getCredentials(MainActivity.this);
			@Override
			public void onClick(View v) {
				startActivity(UserStatActivity.createIntent(MainActivity.this, creds.getLogin()));
			}
		});
		btn = (Button) findViewById(R.id.button_tops);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, NominationsListActivity.class));
			}
		});
		btn = (Button) findViewById(R.id.button_about);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, AboutActivity.class));
			}
		});
	}
	
	private void showHtmlDialog(String title, String html) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(title);
        WebView wv = new WebView(this);
        // The HTML is loaded straight from the message string; with a null base URL, relative
        // links have no site to resolve against.
        wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", "about:blank");
        // Opaque black; the text is wrapped in white font to stay readable.
        wv.setBackgroundColor(Color.BLACK);
        b.setView(wv);
        b.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// после закрытия окна загружаем следующее сообщение
				loadMessages();
			}
		});
        b.show();
	}
	
	private void loadMessages() {
		msgApi.getMessages(new MessagesApi.OnGetMessagesListener() {
			@Override
			public void onSuccess(Message[] messages) {
				showMessages(messages);
			}
			
			@Override
			public void onError(int err) {
				// ошибки сервиса игнорируем
			}
		});
	}
	
	private void showMessages(Message[] messages) {
    	final int maxShownId = PrefsStore.getLastShownMessage(this);
    	for (Message m : messages) {
    		// Example: with a last shown id of 5 and messages 3, 5, 7, 9 in that order, 3 and 5
    		// are skipped and only 7 is shown; closing its dialog reloads and then shows 9.
    		if (m.getId() <= maxShownId) {
    			continue;
    		}
    		try {
	    		showHtmlDialog(
	    			m.getTitle(), 
	    			String.format("<font color=\"#ffffff\">%s</font>", m.getText())
	    		);
	    		// The id is recorded only after the dialog is built without an exception, so a
	    		// message whose dialog fails is not marked as shown.
	    		PrefsStore.updateLastShownMessage(this, m.getId());
    		} catch (Exception e) {}
    		// The break runs whether or not the dialog succeeded, so each load handles at most one
    		// message.
    		break; // только одно сообщение за раз
    	}
    }
}
