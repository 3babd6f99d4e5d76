/*
 * Drives banner loading on a Handler. Message 1000 carries a BannerConfig under "data": its items
 * are loaded into loader.layout after the layout's lists are cleared, or a retry is arranged when
 * there are none. Messages 1001 and 1002 schedule a RetryTask after 60 seconds, and 1003 asks the
 * loader to reload. All delayed work goes through one Timer, so only the latest scheduled task
 * stays pending.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

final class BannerHandler extends Handler{
	
	BannerLoader loader;
	private Timer timer;
	
	BannerHandler(BannerLoader loader) {
		this.loader = loader;
	}
	
	public final void handleMessage(Message msg){
        Bundle data = msg.getData();
        
        switch (msg.what) {
        case 1000:
            if (data != null) {
                BannerConfig config = (BannerConfig) data.get("data");
                // Clears both lists first so items from an earlier config never mix with the new
                // ones.
                loader.layout.items.clear();
                loader.layout.pending.clear();
                if (config.getItems().isEmpty()) {

                    long retryDelay = config.getRetryDelay();
                    // A delay of -1 sends message 1001 to loader.handler instead of scheduling
                    // anything here; this class handles 1001 with the fixed 60 second retry. Any
                    // other value reruns LoaderTask after that many milliseconds.
                    if (retryDelay == -1L) {
                        loader.handler.sendEmptyMessage(1001);
                    } else {
                    	LoaderTask task = new LoaderTask(loader);
                    	Log.d("BannerLayout", "have no internet connection looper prepared");
                    	schedule(task, retryDelay);
                    }
                } else {
                    for (BannerItem item : config.getItems()) {
                        loader.layout.loadBanner(item);
                    }
                }
            }
            break;
        case 1001:
        	scheduleRetry();
        	break;
        case 1002:
        	scheduleRetry();
        	break;
        case 1003:
        	loader.reload();
        	break;
        }

	}
	
	/**
	 * Runs RetryTask once after 60000 ms.
	 */
	private void scheduleRetry(){
		RetryTask task = new RetryTask(this);
    	Log.d("BannerLayout", "have no internet connection looper prepared");
    	schedule(task, 60000);
	}
	
	/**
	 * Each call starts a new Timer thread and ends the previous one, whose task belonged to an
	 * earlier config.
	 */
	private void schedule(TimerTask task, long delay){
		if (timer != null) timer.cancel();
		timer = new Timer();
		timer.schedule(task, delay);
	}
}
