/*
 * Entry screen that either sends a returning user straight to MainActivity or runs sign-up.
 * Without saved credentials it fetches a Google account token, then first tries to restore an
 * existing server account with the password field's value. If the server reports no such user, it
 * shows the nickname form so the user can register instead. Both paths fetch a public key before
 * calling RegApi, and on success the credentials are stored and MainActivity opens.
 */
package com.dallenor.tryunderstand;

import android.accounts.Account;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.dallenor.tryunderstand.crypt.PasswordsGen;
import com.dallenor.tryunderstand.prefs.PrefsStore;
import com.dallenor.tryunderstand.remote.GoogleAccountIntegrator;
import com.dallenor.tryunderstand.remote.GoogleAccountIntegrator.FetchTokenListener;
import com.dallenor.tryunderstand.remote.GoogleAccountIntegrator.NoGoogleAccountException;
import com.dallenor.tryunderstand.remote.RegApi;
import com.dallenor.tryunderstand.remote.RegApi.CryptException;
import com.dallenor.tryunderstand.remote.RegApi.GetPubkeyListener;
import com.dallenor.tryunderstand.remote.RegApi.RegAccountListener;
import com.dallenor.tryunderstand.remote.RegApi.RestoreAccountListener;
import com.dallenor.tryunderstand.view.LargeBtn;

public class SplashActivity extends DesignedActivity {

	private TextView login;
	private TextView password;
	private RegApi regApi=null;
	private GoogleAccountIntegrator google=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the root activity of its task continues; any other instance closes at once.
		if(!isTaskRoot()){
			finish();
			return;
		}
		
		setContentView(R.layout.splash);
		// Quick start needs both the registered flag and stored credentials; a background thread
		// then waits 1.5 s and switches to MainActivity on the UI thread.
		if(PrefsStore.getRegisteredOnServer(this)&&PrefsStore.getCredentials(this)!=null){
		//quick start 
			new Thread(new Runnable() {
				@Override
				public void run() {
					try{ Thread.sleep(1500);}catch(Exception e){};
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							startActivity(new Intent(SplashActivity.this,MainActivity.class));
							finish();						
						}
					});
				}
			}).start();
			// The registration fields and helpers stay unset on this path.
			return;
		}
		
		//otherwise, show welcome screen and continue
		login=(TextView) findViewById(R.id.login);
		login.setOnEditorActionListener(new OnEditorActionListener() {			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId==EditorInfo.IME_ACTION_DONE){
					startRegistering(R.string.progress_title_registering,false);
				}
				// Returning true consumes every editor action, not only Done.
				return true;
			}
		});
		password=(TextView) findViewById(R.id.password);
		// The password is prefilled with a generated value, and the restore path sends whatever
		// this field holds.
		password.setText(PasswordsGen.getNext());
		LargeBtn lbtn=(LargeBtn) findViewById(R.id.send);
		lbtn.setText(getString(R.string.button_reg));
		lbtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				startRegistering(R.string.progress_title_registering,false);
			}
		});
		
		regApi=new RegApi(getRemoting());
		// Fetching starts at once, and a successful fetch starts the restore attempt before the
		// user taps anything.
		fetchGoogleData();
	} 
	
	private void fetchGoogleData(){
		if(google==null){
			google=new GoogleAccountIntegrator(this);			
		} 
		google.fetchTokenInBackground(new FetchTokenListener() {			
			@Override
			public void onFetchError(Exception exception) {
				hideProgressDialog();
				if(exception instanceof NoGoogleAccountException){
					showErrorAndFinish(R.string.info_error_no_google_account);
				}else{
					showErrorAndFinish(R.string.info_error_google_auth);
				}
			}			
			@Override
			public void onFetchComplete(Account account, String token) {
				hideProgressDialog();
				onGoogleDataInitialized();
			}			
			@Override
			public void onActivityRequired(Intent intent) {
				hideProgressDialog();
				// The result of the required activity comes back in onActivityResult under
				// REQUEST_CODE.
				startActivityForResult(intent, GoogleAccountIntegrator.REQUEST_CODE);
			}
			@Override
			public void onFetchBegin() {
				showProgressDialog(R.string.progress_title_retreiving,R.string.progress_msg_please_wait);
			}
		});	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==GoogleAccountIntegrator.REQUEST_CODE){
			// Fetching is retried only if processActivityResult accepts the result; otherwise the
			// screen stays as it is with no progress dialog.
			if(google.processActivityResult(resultCode, data)){
				fetchGoogleData();
			}
		}
	}
	
	private void showErrorAndFinish(int strMessageResId){
		showMessageDialog(R.string.alert_title_google_error, strMessageResId, new OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
	}
	
	private void onGoogleDataInitialized(){
		tryRestoreAccount();
	}
	
	private void tryRestoreAccount(){
		startRegistering(R.string.progress_title_restoring,true);
	}
	
	
	private void startRegistering(int titleId,final boolean isRestore){
		// Without a token, neither restore nor registration can proceed, so the activity closes.
		if(google.getToken()==null){
			Toast.makeText(this, R.string.info_error_google_auth, Toast.LENGTH_SHORT).show();
			finish();
		}else{
			showProgressDialog(titleId,R.string.progress_msg_please_wait);
			// Both restore and register first need the server public key; if fetching it fails,
			// the error is shown and the screen closes.
			regApi.getPubkey(new GetPubkeyListener(){

				@Override
				public void onSuccess(String pubKey) {
					onPublicKey(pubKey,isRestore);
				}

				@Override
				public void onError(int err) {
					networkingError(err);
					finish();					
				}
			});
		}
	}
	
	private void onPublicKey(String pubKey,boolean isRestore){		 				
		final String u=login.getText().toString();
		final String p=password.getText().toString();
		final String em=google.getAccount().name;
		final String t=google.getToken();
		// Restore skips the empty check because it sends the password, email and token but not the
		// login.
		if(!isRestore && (u.equals("")||p.equals(""))){
			networkingError(R.string.error_data_not_specified);			
		}else{
			try {
				if(isRestore){
					regApi.restoreAccount(pubKey, p, em, t, new RestoreAccountListener(){
						@Override
						public void onSuccess(String username) {
							hideProgressDialog();						
							onRegistered(username,p,getString(R.string.registration_restored));							
						}
						
						@Override
						public void onError(int err) {
							hideProgressDialog();
							// error_user_not_exists is the expected result for a new user: instead
							// of failing, the registration form is shown.
							if(err!=R.string.error_user_not_exists){
								networkingError(err);
								finish();
							}else{
								requestNickname();
							}
						}
					});
				}else{
					regApi.regAccount(pubKey, u, p, em, t, new RegAccountListener() {
						@Override
						public void onSuccess() {
							hideProgressDialog();
							onRegistered(u,p,getString(R.string.registration_success));
						}
						@Override
						public void onError(int err) {
							// Unlike restore errors, registration errors keep the screen open so
							// the user can edit and retry; a name that is already taken moves
							// focus to the login field.
							networkingError(err);
							if(err==R.string.error_user_exists){
								login.requestFocus();
							}
						}
						
					});
				}
				
			} catch (CryptException e) {
				// An encryption failure is reported as an error, but the activity stays open.
				Log.d("RSA", e.toString());
				networkingError(R.string.error_rsa);			
			}

		}	
	}
	
	private void onRegistered(String username,String password,String msg){
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		// Saved credentials are one of the two conditions the quick-start check in onCreate reads
		// on the next launch.
		PrefsStore.saveCredentials(this, new PrefsStore.Credentials(username, password));
		hideProgressDialog();
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
	
	private void requestNickname(){
		findViewById(R.id.container).setVisibility(View.VISIBLE);
		login.requestFocus();		
	}
	
	@Override
	protected int getBackgroundResource() {
		return R.drawable.splash;
	}
	
	@Override
	protected int getBackgroundColor() {
		return Color.rgb(102, 108, 128);
	}
}
