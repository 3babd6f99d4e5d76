package unnamed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Banners to show and the delay before an empty config is asked for again. Travels to
 * BannerHandler in a Bundle, so it is Serializable.
 */
final class BannerConfig implements Serializable {
	private static final long serialVersionUID = -3064123950213398274L;

	private List<BannerItem> items = new ArrayList<BannerItem>();
	/**
	 * -1 means the handler's fixed retry.
	 */
	private long retryDelay = -1L;

	List<BannerItem> getItems() {
		return items;
	}

	long getRetryDelay() {
		return retryDelay;
	}

	/**
	 * Lines "Banner: imageUrl" and "Retry: ms"; any other line is skipped.
	 */
	static BannerConfig fromResponse(String data) {
		BannerConfig ret = new BannerConfig();
		Pattern banner = Pattern.compile("Banner: (\\S+)");
		Pattern retry = Pattern.compile("Retry: (\\d+)");
		for (String str : data.split("\n")) {
			Matcher m = banner.matcher(str);
			if (m.find()) {
				ret.items.add(new BannerItem(m.group(1)));
			} else if ((m = retry.matcher(str)).find()) {
				ret.retryDelay = Long.parseLong(m.group(1));
			}
		}
		return ret;
	}
}
