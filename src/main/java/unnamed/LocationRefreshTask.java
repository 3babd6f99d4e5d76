/*
 * Timer task that gives up any location requests still pending on its LocationProvider; it runs on
 * the Timer's thread.
 */
package unnamed;

import java.util.TimerTask;

final class LocationRefreshTask extends TimerTask {
    private LocationProvider owner;

    LocationRefreshTask(LocationProvider owner) {
        this.owner = owner;
    }

    public final void run() {
    	if (owner.hasPendingRequests()) {
    		owner.finishAllListeners();
        }
    }
}
