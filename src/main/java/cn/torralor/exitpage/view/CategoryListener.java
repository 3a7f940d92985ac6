/*
 * Single-method callback that its owner invokes with a newly chosen category key.
 */
package cn.torralor.exitpage.view;

/**
 * 广告分类切换的监听器，参数为新分类的 key
 */
public interface CategoryListener {
  void onCategoryChanged(String key);
}
