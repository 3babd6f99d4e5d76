package unnamed;

import java.util.TimerTask;

/**
 * Loads the banner config off the UI thread.
 */
final class LoaderTask extends TimerTask {
	private BannerLoader loader;

	LoaderTask(BannerLoader loader) {
		this.loader = loader;
	}

	public final void run() {
		loader.load();
	}
}
