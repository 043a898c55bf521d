package com.ralririo.coupon;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on this machine, as the README gives it: the stub server on a free loopback
 * port, then the manifest's launcher activity under Robolectric; it prints the first screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppHarness {

	@Test
	public void start() {
		System.out.println("Stub server: " + stub.rootAddr());
		main m = launch();
		GridView grid = (GridView) m.findViewById(R.id.grid);
		await("the store grid", () -> m.findViewById(R.id.linearLayoutLoading).getVisibility() == View.GONE
				&& grid.getAdapter() != null && grid.getChildCount() == grid.getAdapter().getCount());
		System.out.println("Store grid of " + m.getString(R.string.app_name) + ":");
		for (int i = 0; i < grid.getChildCount(); i++) {
			System.out.println("  " + ((TextView) grid.getChildAt(i).findViewById(R.id.text)).getText());
		}
	}
}
