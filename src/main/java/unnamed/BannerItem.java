package unnamed;

import java.io.Serializable;

/**
 * One banner of the config: the address of its image.
 */
final class BannerItem implements Serializable {
	private static final long serialVersionUID = 4415920183027146513L;

	final String imageUrl;

	BannerItem(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
