package cn.torralor.exitpage.view;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one AdGridAdapter cell: icon, title, description and the download button.
 */
final class AdViewHolder {

	/**
	 * The fields are filled by the adapter after construction and are null until then.
	 */
	ImageView	icon;
	TextView	title;
	TextView	desc;
	Button		button;

	// The adapter builds the holder for one of its cells; the holder needs nothing else from it.
	AdViewHolder(AdGridAdapter adapter) {
	}
}
