/*
 * Hands a clicked ad and its statistics record to whatever handles the click.
 */
package cn.torralor.exitpage.view;

import cn.torralor.exitpage.model.AdInfo;
import cn.torralor.exitpage.model.AdUgcBean;

/**
 * 广告点击的处理器，bean 为该广告的统计记录（可能为 null）
 */
public interface AdActionCallback {
  void onAdAction(AdUgcBean bean, AdInfo ad);
}
