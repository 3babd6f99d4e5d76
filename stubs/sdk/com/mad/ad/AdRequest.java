// Stand-in for AdRequest of the Magnet ad SDK (com.mad.ad), which no registry serves.
package com.mad.ad;

public class AdRequest {

	public static class Builder {
		public AdRequest getRequest() {
			return new AdRequest();
		}
	}
}
