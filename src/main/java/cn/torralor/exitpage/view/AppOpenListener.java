package cn.torralor.exitpage.view;

import android.content.Intent;

import cn.torralor.exitpage.model.AdInfo;
import cn.torralor.exitpage.model.AdUgcBean;

final class AppOpenListener implements AdActionCallback
{
  AppOpenListener(ExitPageView2 paramExitPageView2)
  {
    this.owner = paramExitPageView2;
  }
  
  public final void onAdAction(AdUgcBean paramAdUgcBean, AdInfo paramAdInfo)
  {
    // Opens the app directly when it is installed and is not this host app. Otherwise it falls
    // back to the generic ad action.
    if (!this.owner.activity.getPackageName().equals(paramAdInfo.pkg))
    {
      Intent localIntent = this.owner.activity.getPackageManager().getLaunchIntentForPackage(paramAdInfo.pkg);
      if (localIntent != null)
      {
        // The action is recorded only when a launch intent exists, right before starting it.
        this.owner.statsManager.recordAction(paramAdUgcBean, 3);
        this.owner.activity.startActivity(localIntent);
        return;
      }
      ExitPageView2.handleAdClick(owner, paramAdUgcBean, paramAdInfo);
      return;
    }
    ExitPageView2.handleAdClick(owner, paramAdUgcBean, paramAdInfo);
  }

final ExitPageView2 owner;
}
