// Stand-in for the ad service, which is not rebuilt here: it shows no ad, and the ad layout
// stays empty.
package com.bravenix.sholawat.walisongo;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager
{
  public static void loadBannerAd(Activity activity, LinearLayout layout)
  {
  }

  public static void refreshAds()
  {
  }
}
