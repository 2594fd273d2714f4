// Stand-in for the AdView ad SDK's AdViewLayout, which no package registry serves. MainActivity
// only declares a field of this type, so the stand-in is an empty class and shows no ads.
package com.kyview;

public class AdViewLayout {
}
