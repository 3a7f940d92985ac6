package cn.torralor.exitpage.view;

final class AdShownRunnable implements Runnable
{
  AdShownRunnable(FullScreenAdView paramFullScreenAdView)
  {
    this.view = paramFullScreenAdView;
  }
  
  public final void run()
  {
    this.view.recordAdShown();
  }

final FullScreenAdView view;
}
