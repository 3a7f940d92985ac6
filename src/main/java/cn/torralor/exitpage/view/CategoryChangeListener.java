package cn.torralor.exitpage.view;

import cn.torralor.exitpage.common.AppConfig;

/**监听类型变化
 */

  final  class CategoryChangeListener implements CategoryListener {
        final ExitPageView2 owner;
        CategoryChangeListener(ExitPageView2 owner) {
            this.owner = owner;
        }

        @Override
        public final void onCategoryChanged(String categoryKey) {
            // The same key is ignored, so repeated selection does not rebuild the list.
            if (AppConfig.currentCategoryKey.equals(categoryKey)) {
                return;
            }
            // currentCategoryKey must be set before applyCategoryPage, which builds rows from the stored
            // adData for the new category.
            AppConfig.currentCategoryKey = categoryKey;
            if (owner.adapter == null) {
                owner.adapter = new AdListAdapter(owner);
                owner.adapter.items.addAll(ExitPageView2. applyCategoryPage(owner,owner.adData));
                owner.listView.setAdapter(owner.adapter);
            } else {

                // All rows are cleared and rebuilt; no network load happens here.
                owner.adapter.items.clear();
                owner.adapter.items.addAll(ExitPageView2. applyCategoryPage(owner,owner.adData));
                owner.adapter.notifyDataSetChanged();
            }
        }
    }
