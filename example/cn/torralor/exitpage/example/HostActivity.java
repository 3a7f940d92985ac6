package cn.torralor.exitpage.example;

import android.app.Activity;
import android.os.Bundle;

import cn.torralor.exitpage.common.PeacockController;
import cn.torralor.exitpage.view.ExitPageView2;

import java.io.File;

/**
 * The host app's part: starts the SDK when created, and shows the exit page with the folder of its
 * art when the user leaves (back pressed).
 */
public class HostActivity extends Activity {
	/** Folder of the dialog and button images, ending in "/": here the project's placeholder art. */
	static final String ART = new File("art").getAbsolutePath() + File.separator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs on every creation, so a recreated activity calls start again.
		new PeacockController().start(this);
	}

	@Override
	public void onBackPressed() {
		// Replaces the whole content instead of finishing, so the activity stays open and shows
		// the exit page.
		setContentView(new ExitPageView2(this, ART));
	}
}
