/*
 * Routes the detail dialog's two buttons by identity. Download notifies the action listener, opens
 * the ad's action URL (through the host listener if one is set, else with an ACTION_VIEW intent)
 * and closes the dialog; close only dismisses it.
 */
package cn.torralor.exitpage.view;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class AdDetailClickListener implements View.OnClickListener
{
	final AdDetailDialog dialog;

	AdDetailClickListener(AdDetailDialog d)
	{
		this.dialog = d;
	}

	@Override
	public final void onClick(View v)
	{
		if (v == this.dialog.downloadButton)
		{
			// Called without a null check, so setListeners must supply an action listener before
			// the download button is tapped.
			this.dialog.actionListener.onAction();
			if (this.dialog.clickListener != null)
			{
				v.setTag(this.dialog.adData.actionUrl);
				this.dialog.clickListener.onClick(v);
			} else
			{
				try
				{
					Uri uri = Uri.parse(this.dialog.adData.actionUrl);
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					this.dialog.context.startActivity(i);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			this.dialog.dismiss();
		} else if (v == this.dialog.closeButton)
		{
			this.dialog.dismiss();
		}
	}
}
