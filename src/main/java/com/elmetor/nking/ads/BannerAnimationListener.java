package com.elmetor.nking.ads;

import android.view.View;
import android.view.animation.Animation;

/**
 * Makes the banner visible when the slide starts. setRequestInterval(30) is called at the end only
 * if a show was requested.
 */
final class BannerAnimationListener implements Animation.AnimationListener
{
  private BannerAd banner;

  BannerAnimationListener(BannerAd banner)
  {
    this.banner = banner;
  }

  public final void onAnimationEnd(Animation animation)
  {
    if(banner.requested)
    {
      banner.adView.setRequestInterval(30);
    }
  }

  public final void onAnimationRepeat(Animation animation)
  {
  }

  public final void onAnimationStart(Animation animation)
  {
    banner.adView.setVisibility(View.VISIBLE);
    banner.adView.requestFreshAd();
  }
}
