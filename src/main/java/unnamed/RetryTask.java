package unnamed;

import java.util.TimerTask;

/**
 * Asks the handler to reload the banner config.
 */
final class RetryTask extends TimerTask {
	private BannerHandler handler;

	RetryTask(BannerHandler handler) {
		this.handler = handler;
	}

	public final void run() {
		handler.sendEmptyMessage(1003);
	}
}
