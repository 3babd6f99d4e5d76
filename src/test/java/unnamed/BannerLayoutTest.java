package unnamed;

import static com.dallenor.tryunderstand.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.mad.ad.AdRequest;
import com.mad.ad.AdStaticView;
import com.mad.ad.Dimension;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Magnet banners: BannerLayout, BannerLoader and the branches of BannerHandler. */
@RunWith(RobolectricTestRunner.class)
public class BannerLayoutTest {
	private BannerLayout layout;

	@Before
	public void setUp() throws Exception {
		startServer();
		layout = new AdStaticView(app(), Dimension.MAD_SIZE_320x50, "77", "1001");
	}

	private static long configRequests() {
		// Counts config fetches only, leaving out image fetches such as /banner.png.
		return server.requests.stream().filter(r -> r.startsWith("/banners.php")).count();
	}

	@Test
	public void configuredBannersAreLoadedAndShown() {
		((AdStaticView) layout).showBanners(new AdRequest.Builder().getRequest());
		waitFor(() -> layout.items.size() == 1);
		// Nothing is left waiting once the one banner is shown.
		assertTrue(layout.pending.isEmpty());
		assertTrue(layout.getChildAt(0) instanceof ImageView);
		assertTrue(server.requests.contains("/banner.png"));
	}

	@Test
	public void emptyConfigRetriesAfterItsDelayAndReloadMessageReloads() {
		((AdStaticView) layout).showBanners(new AdRequest.Builder().getRequest());
		waitFor(() -> layout.items.size() == 1);
		BannerHandler handler = layout.loader.handler;

		Message msg = handler.obtainMessage(1000);
		Bundle data = new Bundle();
		// A config with a retry delay and no banners.
		data.putSerializable("data", BannerConfig.fromResponse("Retry: 50\n"));
		msg.setData(data);
		handler.sendMessage(msg);
		// Runs the queued message on the main looper now, so the layout is checked after the
		// handler has dealt with it.
		shadowOf(Looper.getMainLooper()).idle();
		// An empty config clears the shown banners, and after its delay the config is fetched a
		// second time.
		assertTrue(layout.items.isEmpty());
		waitFor(() -> configRequests() == 2);

		// Message 1003 on its own makes the loader fetch the config again.
		handler.sendEmptyMessage(1003);
		waitFor(() -> configRequests() == 3);
	}
}
