/*
 * Uses the creating thread's looper. Message 1, sent by PreloadThread after the cached items are
 * added, shows them; other codes are ignored.
 */
package cn.torralor.exitpage.view;

import android.os.Handler;
import android.os.Message;

/**
 * 广告格数据加载完成后在界面线程显示
 */
final class UiHandler extends Handler {
  final ExitPageView owner;

  UiHandler(ExitPageView view) {
    this.owner = view;
  }

  @Override
  public final void handleMessage(Message msg) {
    switch (msg.what) {
      case 1:// 数据加载完成
        ExitPageView.showItems(owner);
        break;
    }
    super.handleMessage(msg);
  }
}
