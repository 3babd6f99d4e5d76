/*
 * Lets the user write an explanation for a word passed in the intent and submit it through a
 * CachedUserApi whose callbacks show a progress dialog while requests run. An accepted result
 * shows a toast and closes the screen; any other status restarts this activity with the text and
 * the returned ExplanationCreation, and that copy shows the warnings block instead of the rules.
 * Misspelled words are listed as clickable items whose variants, kept in dictWords, can replace
 * the word in the text through ReplaceWordPopupDialog.
 */
package com.dallenor.tryunderstand;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dallenor.tryunderstand.dialog.ReplaceWordPopupDialog;
import com.dallenor.tryunderstand.remote.CachedUserApi;
import com.dallenor.tryunderstand.remote.UserApi;
import com.dallenor.tryunderstand.remote.models.Explanation;
import com.dallenor.tryunderstand.remote.models.ExplanationCreation;
import com.dallenor.tryunderstand.view.LargeBtn;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExplanationActivity extends DesignedActivity {
	
	/**
	 * Intent for a first attempt, carrying only the id and the word, so onCreate finds no creation
	 * extra and shows the rules.
	 */
	public static Intent createIntent(Context context, Explanation exp) {
		Intent i = new Intent(context, ExplanationActivity.class);
		i.putExtra("explanationId", exp.getId());
		i.putExtra("word", exp.getWord());
		return i;
	}
	
	/**
	 * Intent for a retry after rejection; the serializable creation makes onCreate show the
	 * warnings and put the text back into the input.
	 */
	public static Intent createIntent(Context context,
				int explanationId,
				String word,
				String text,
				ExplanationCreation creation)
	{
		Intent i = new Intent(context, ExplanationActivity.class);
		i.putExtra("explanationId", explanationId);
		i.putExtra("word", word);
		i.putExtra("text", text);
		i.putExtra("explanationCreation", creation);
		return i;
	}
	
	private UserApi userApi;
	/**
	 * Spelling variants per misspelled word, filled by onWordSpellError and removed word by word
	 * in replaceDict; once it is empty the dictionary area is hidden.
	 */
	private Map<String, String[]> dictWords = new HashMap<String, String[]>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.explanation);

		showAds(R.id.ad_placeholder);
		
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
		
		LargeBtn b = (LargeBtn) findViewById(R.id.send);
		b.setText( getString(R.string.button_send) );
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendExplanation();
			}
		});
		// Both createIntent variants put "word", so the extras exist for any intent built through
		// them.
		setWord( getIntent().getExtras().getString("word") );
		
		ExplanationCreation creation = (ExplanationCreation)
				getIntent().getExtras().getSerializable("explanationCreation");
		
		initKeyboardHidden();

		TextView tv = (TextView) findViewById(R.id.input_explanation_text);
		// A null creation means a first attempt; otherwise the warnings are built first and then
		// the rejected text is restored.
		if (creation == null) {
			onNewScreen();
		} else {
			onPostErrorScreen(creation);

			tv.setText( getIntent().getExtras().getString("text") );
		}
		
	}
	
	private void sendExplanation() {
		// Id and word come from the intent and the text from the input at click time; all are
		// final so the callback can build a retry intent from them.
		final int expId = getIntent().getExtras().getInt("explanationId");

		TextView tv = (TextView) findViewById(R.id.input_explanation_text);
		final String text = tv.getText().toString();
		final String word = getIntent().getExtras().getString("word");
		
		userApi.createExplanation(expId, text, new UserApi.OnExplanationCreateListener() {
			@Override
			public void onSuccess(ExplanationCreation creation) {
				// Any status other than STATUS_ACCEPTED opens a new copy of this screen with the
				// errors, and finish() closes the current one in both cases, so the retry screen
				// takes its place.
				if (creation.getStatus() == ExplanationCreation.STATUS_ACCEPTED) {
					Toast.makeText(ExplanationActivity.this,
							R.string.explanation_accepted, Toast.LENGTH_SHORT).show();
				} else {
					Intent i = createIntent(ExplanationActivity.this, expId, word, text, creation);
					startActivity(i);
				}
				finish();
			}
			@Override
			public void onError(int err) {
				// err is passed as a string resource id for the toast, and the screen stays open
				// so the user can send again.
				Toast.makeText(ExplanationActivity.this, err, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	private void onNewScreen() {
		showWarnings(false);
		showRules(true);
	}
	
	private void onPostErrorScreen(ExplanationCreation creation) {
		showWarnings(true);
		showRules(false);
		
		// Transitions are turned off so the retry screen replaces the previous one without a
		// visible animation.
		getWindow().setWindowAnimations(0);
		overridePendingTransition(0, 0);
		
		// Listener shared by all dictionary word views; a dialog is built for every click but
		// shown only when variants are stored for that word.
		final WarningsBlock.OnClickListener l = new WarningsBlock.OnClickListener() {
			@Override
			public void onWordClick(final String word) {
				final String sourceWord = word;
				
				ReplaceWordPopupDialog dial = new ReplaceWordPopupDialog(ExplanationActivity.this);
				
				String[] variants = dictWords.get(word);
				
				dial.setOnSelectListener(new ReplaceWordPopupDialog.OnSelectListener() {
					@Override
					public void onWordClick(String newWord) {
						replaceDict(sourceWord, newWord);
					}
				});
				
				if (variants != null) {
					dial.setData(word, variants);
					dial.show();
				}
				
			}
		};
		
		// Hides every area and removes words left from earlier content before the errors fill them
		// again.
		getWarningsBlock().clear();
		
		ExplanationCreation.CheckError[] errors = creation.getErrors();
		// Each error calls the one visitor method for its kind, which makes that area visible;
		// root and spelling errors also add the word, and only spelling words get a click
		// listener.
		for (ExplanationCreation.CheckError err : errors) {
			err.visit(new ExplanationCreation.CheckErrorVisitor() {
				@Override
				public void onWordRootError(String errorWord) {
					getWarningsBlock().showArea(WarningsBlock.AREA_ROOT);
					getWarningsBlock().addAreaWord(WarningsBlock.AREA_ROOT, errorWord);
				}
				@Override
				public void onWordSpellError(String errorWord, String[] variants) {
					getWarningsBlock().showArea(WarningsBlock.AREA_DICT);
					getWarningsBlock().addAreaWord(WarningsBlock.AREA_DICT, errorWord, l);
					// A word reported twice gets a second view in the area but only one map entry,
					// holding the latest variants.
					dictWords.put(errorWord, variants);
				}
				@Override
				public void onLongExplanation() {
					getWarningsBlock().showArea(WarningsBlock.AREA_LONGLEN);
				}
				@Override
				public void onShortExplanation() {
					getWarningsBlock().showArea(WarningsBlock.AREA_SHORTLEN);
				}
				@Override
				public void onNoWords() {
					getWarningsBlock().showArea(WarningsBlock.AREA_NOWORDS);
				}
				@Override
				public void onShortWords() {
					getWarningsBlock().showArea(WarningsBlock.AREA_SHORTWORDS);
				}
			});
		}
		
	}
	
	private void replaceDict(String sourceWord, String newWord) {
		TextView tv = (TextView) findViewById(R.id.input_explanation_text);
		String text = tv.getText().toString();
		// Replaces every occurrence of the whole word. For example, "ab" to "xy" turns "ab abc" into
		// "xy abc".
		text = text.replaceAll("(?<!\\p{L})" + Pattern.quote(sourceWord) + "(?!\\p{L})",
				Matcher.quoteReplacement(newWord));
		tv.setText(text);
		// Only the first view showing this word is removed; the dictionary area hides once no
		// variants remain in the map.
		getWarningsBlock().removeAreaWord(WarningsBlock.AREA_DICT, sourceWord);
		dictWords.remove(sourceWord);
		if (dictWords.size() == 0) {
			getWarningsBlock().hideArea(WarningsBlock.AREA_DICT);
		}
	}
	
	private void setWord(String word) {
		TextView tv = (TextView) findViewById(R.id.expl_word);
		tv.setText(word);
	}
	
	private void showRules(boolean show) {
		showBlock(R.id.expl_rules, show);
	}
	
	private void showWarnings(boolean show) {
		showBlock(R.id.expl_warnings, show);
	}
	
	private void showBlock(int id, boolean visible) {
		View v = findViewById(id);
		v.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Returns a new wrapper on each call; it stores only the activity, so no state is lost between
	 * calls.
	 */
	private WarningsBlock getWarningsBlock() {
		return new WarningsBlock(this);
	}
	
	/**
	 * Wrapper over the six warning area layouts. In each area the first child stays as its header
	 * and words are appended after it.
	 */
	static class WarningsBlock {
		
		public static int
				AREA_DICT = R.id.area_dict,
				AREA_ROOT = R.id.area_root,
				AREA_LONGLEN = R.id.area_longlen,
				AREA_NOWORDS = R.id.area_nowords,
				AREA_SHORTLEN = R.id.area_shortlen,
				AREA_SHORTWORDS = R.id.area_shortwords;
		
		private static int[] AREAS_ALL = new int[] {
				AREA_DICT,
				AREA_ROOT,
				AREA_LONGLEN,
				AREA_NOWORDS,
				AREA_SHORTLEN,
				AREA_SHORTWORDS
			};
		
		public WarningsBlock(ExplanationActivity context) {
			this.context = context;
		}
		
		/**
		 * Hides every area and removes all children except the first, so an area with a header and
		 * three words keeps only the header.
		 */
		void clear() {
			for (int i=0; i<AREAS_ALL.length; i++) {
				context.showBlock(AREAS_ALL[i], false);
				LinearLayout ll = (LinearLayout) context.findViewById(AREAS_ALL[i]);
				while (ll.getChildCount() > 1) {
					View v = ll.getChildAt( ll.getChildCount() - 1 );
					ll.removeView(v);
				}
			}
		}
		
		void showArea(int resId) {
			context.showBlock(resId, true);
		}
		void hideArea(int resId) {
			context.showBlock(resId, false);
		}
		
		void addAreaWord(int resId, String word) {
			addAreaWord(resId, word, null);
		}
		/**
		 * Inflates the linked layout with a click handler when a listener is given, otherwise the
		 * plain layout; both need a TextView with id word, which removeAreaWord looks up.
		 */
		void addAreaWord(int resId, final String word, final OnClickListener listener) {
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    
			View itemView = inflater.inflate(
					(listener != null ? R.layout.expl_err_word_linked
							: R.layout.expl_err_word),
					null
				);
			
			if (listener != null) {
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onWordClick(word);
					}
				});
			}
			
			TextView tv = (TextView) itemView.findViewById(R.id.word);
			tv.setText(word);
			
			LinearLayout ll = (LinearLayout) context.findViewById(resId);
			ll.addView(itemView);
		}
		
		void removeAreaWord(int resId, final String word) {
			LinearLayout ll = (LinearLayout) context.findViewById(resId);
			// Children without a word TextView are skipped; a match needs the shown text to equal
			// the word exactly, and only the first match is removed.
			for (int i=0; i<ll.getChildCount(); i++) {
				View child = ll.getChildAt(i);
				TextView tv = (TextView) child.findViewById(R.id.word);
				if (tv!=null && word.equals(tv.getText().toString())) {
					ll.removeView(child);
					break;
				}
			}
		}
		
		private ExplanationActivity context;
		
		public interface OnClickListener {
			void onWordClick(String word);
		}
	}
	
}
