package cn.torralor.exitpage.view;

import cn.torralor.exitpage.adparse.AdRepository;
import cn.torralor.exitpage.model.AdPage;

/**
 * 读取缓存中“next”分类下的广告及其统计记录，然后通知界面显示
 */
final class PreloadThread extends Thread {
  final ExitPageView owner;

  PreloadThread(ExitPageView view) {
    this.owner = view;
  }

  @Override
  public final void run() {
    // Only ads that may still be shown are kept; the dexid is not used for the "next" key.
    AdPage cached = new AdRepository(owner.context).queryCachedAds("1", "next", true);
    // On null, items stays unchanged, but loadItems still runs and message 1 is still sent.
    if (cached != null) {
      owner.items.addAll(cached.topAds);
    }
    ExitPageView.loadItems(owner);
    // Message 1 makes UiHandler show the items on the handler's thread.
    owner.handler.sendEmptyMessage(1);
  }
}
