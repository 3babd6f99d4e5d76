/*
 * Base activity that creates a Remoting bound to itself in onCreate and gives subclasses one
 * tracked spinner dialog, a toast for network errors and a message dialog. The progressDialog
 * field is the shared state: showProgressDialog replaces it, and hideProgressDialog,
 * networkingError, onPause and onDestroy dismiss and clear it.
 */
package com.dallenor.tryunderstand;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.dallenor.tryunderstand.remote.Remoting;

public class RemotingActivity extends Activity{

	private ProgressDialog progressDialog=null;

	protected Remoting remoting = null;
	
	public Remoting getRemoting() {
		return remoting;
	}


    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Created here, so getRemoting returns null until onCreate has run.
    	remoting = new Remoting(this);
    }
	
	protected void showProgressDialog(int resIdTitle,int resIdText){
		Log.d("progress","showProgressDialog()");
    	progressDialog=new ProgressDialog(this);
    	progressDialog.setCancelable(true);
    	progressDialog.setTitle(resIdTitle);
    	progressDialog.setMessage(getResources().getString(resIdText));
    	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	try{
        	progressDialog.show();
    	}catch(Exception e){
    		// If show throws, the field is cleared so a later hideProgressDialog has nothing to
    		// dismiss.
    		progressDialog=null;
    	}
    }

    protected void hideProgressDialog(){
    	Log.d("progress","hideProgressDialog()");
    	if(progressDialog!=null){
    		try{
    			progressDialog.dismiss();
    		}catch(Exception e){
    			//ignore
    		}
    		// Cleared even when dismiss throws, so a second hide call does nothing.
    		progressDialog=null;	
    	}
    }
	
    protected void networkingError(int errorId) {
    	hideProgressDialog(); 
    	Toast.makeText(this, getString(errorId), Toast.LENGTH_LONG).show();
    }

	
	@Override
	protected void onDestroy() {
    	hideProgressDialog();
		super.onDestroy();
	}
	
	
	@Override
	protected void onPause() {
    	hideProgressDialog();
		super.onPause();
	}
	
	protected void showMessageDialog(int strTitleResId, int strMessageResId, final OnClickListener onClose){
    	AlertDialog.Builder builder=new AlertDialog.Builder(this);
    	builder.setMessage(strMessageResId).setTitle(strTitleResId).setCancelable(true)
    		.setOnCancelListener(new OnCancelListener() {					
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancel and OK both call onClose with which set to 0, so callers cannot tell
					// the two apart.
					onClose.onClick(dialog, 0);
				}
			})
    		.setPositiveButton(android.R.string.ok, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onClose.onClick(dialog, 0);
				}
			})
			;
    	AlertDialog alert=builder.create();
    	try{
    		alert.show();	
    	}catch(Exception e){
    		// When the dialog cannot be shown, the message is shown as a toast and onClose still
    		// runs, so the caller's follow-up step (such as finishing) still happens.
    		Toast.makeText(this, getString(strMessageResId), Toast.LENGTH_LONG).show();
    		onClose.onClick(alert, 0);
    	}
	}

	
}
