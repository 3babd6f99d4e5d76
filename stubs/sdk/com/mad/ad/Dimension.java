// Stand-in for Dimension of the Magnet ad SDK (com.mad.ad), which no registry serves.
package com.mad.ad;

public enum Dimension {
	MAD_SIZE_320x50
}
