/*
 * Wraps a FullScreenAdView so its recordAdShown call can be posted or run later.
 */
package cn.torralor.exitpage.view;

final class AdShownRunnable implements Runnable
{
  AdShownRunnable(FullScreenAdView view)
  {
    this.view = view;
  }
  
  public final void run()
  {
    this.view.recordAdShown();
  }

final FullScreenAdView view;
}
