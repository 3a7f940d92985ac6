/*
 * When an ad action fires, launches the advertised package if it is another app and has a launch
 * intent, recording action 3 first. In every other case it hands the click to
 * ExitPageView2.handleAdClick.
 */
package cn.torralor.exitpage.view;

import android.content.Intent;

import cn.torralor.exitpage.model.AdInfo;
import cn.torralor.exitpage.model.AdUgcBean;

final class AppOpenListener implements AdActionCallback
{
  AppOpenListener(ExitPageView2 owner)
  {
    this.owner = owner;
  }
  
  public final void onAdAction(AdUgcBean bean, AdInfo ad)
  {
    if (!this.owner.activity.getPackageName().equals(ad.pkg))
    {
      Intent intent = this.owner.activity.getPackageManager().getLaunchIntentForPackage(ad.pkg);
      if (intent != null)
      {
        this.owner.statsManager.recordAction(bean, 3);
        this.owner.activity.startActivity(intent);
        return;
      }
      ExitPageView2.handleAdClick(owner, bean, ad);
      return;
    }
    ExitPageView2.handleAdClick(owner, bean, ad);
  }

final ExitPageView2 owner;
}
