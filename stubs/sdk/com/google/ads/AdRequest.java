// Stand-in for AdRequest of AdMob's old SDK (com.google.ads), which no registry serves.
package com.google.ads;

public class AdRequest {
}
