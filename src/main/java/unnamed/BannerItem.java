package unnamed;

import java.io.Serializable;

/**
 * One banner of the config: its id and the address of its image.
 */
final class BannerItem implements Serializable {
	private static final long serialVersionUID = 4415920183027146513L;

	final String id;
	final String imageUrl;

	BannerItem(String id, String imageUrl) {
		this.id = id;
		this.imageUrl = imageUrl;
	}
}
