/*
 * Tests run the manifest's launcher activity under Robolectric against the harness's stub server,
 * covering the store grid and its cache, the network alert, the back-key exit prompt, the store
 * list parser and the print-flag lookup. Most tests launch the activity and then poll with await
 * until background loading settles. They check the app's requests through stub.received, which
 * counts the server calls per api name. Calling setNetwork before launch selects the offline
 * paths.
 */
package com.ralririo.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralririo.coupon.net.NetConfig;
import com.ralririo.coupon.net.UrlParser;
import com.ralririo.coupon.util.CouponObjectParser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 3: the store grid, the network alert and the exit prompt. */
@RunWith(RobolectricTestRunner.class)
public class StoreGridTest extends AppHarness {

	/**
	 * Reads the label of each cell that already exists as a grid child, in child order, so the
	 * list can be shorter than the adapter's count.
	 */
	private static List<String> names(GridView grid) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			names.add(((TextView) grid.getChildAt(i).findViewById(R.id.text)).getText().toString());
		}
		return names;
	}

	@Test
	public void gridShowsTheServersStoresWithIconsAndTheCacheWhenOffline() {
		main m = launchWithGrid();
		GridView grid = (GridView) m.findViewById(R.id.grid);
		// Checks the first three cells, matching the three stores the assertion below expects.
		await("the store icons", () -> {
			for (int i = 0; i < 3; i++) {
				if (((ImageView) grid.getChildAt(i).findViewById(R.id.icon)).getDrawable() == null) {
					return false;
				}
			}
			return true;
		});
		// The order must match the server's order, because cells follow adapter positions.
		assertEquals(List.of("汉堡店", "咖啡馆", "书店"), names(grid));
		assertTrue(app().checkStorePrintStatus("burger"));
		assertFalse(app().checkStorePrintStatus("coffee"));
		assertTrue(new File(NetConfig.getStoreListIndexPath()).isFile());
		// Launching must send exactly one device report and one update check, no more.
		await("the device report and update check", () -> stub.received("Device.ReportInfo").size() == 1
				&& stub.received("Service.GetUpdate").size() == 1);

		// A second launch with the network off must fill the grid from the index file written
		// above. The single StoreList call proves it sent no request.
		setNetwork(false);
		main offline = launch();
		assertEquals(List.of("汉堡店", "咖啡馆", "书店"), names((GridView) offline.findViewById(R.id.grid)));
		assertEquals("请检查您的网络连接", ShadowToast.getTextOfLatestToast());
		assertEquals(1, stub.received("Coupon.StoreList").size());
	}

	@Test
	public void emptyCacheFilesCountAsNoCache() throws Exception {
		// As an interrupted write leaves them.
		File stores = new File(NetConfig.getStoreListIndexPath());
		// The coupon cache for a store is a file in the coupon folder named by the store's key.
		File coupons = new File(NetConfig.getCouponListFolderPath() + "burger");
		coupons.getParentFile().mkdirs();
		// createNewFile returns true only for a new file, so both files start empty.
		assertTrue(stores.createNewFile() && coupons.createNewFile());
		CouponListActivity list = openStore(launchWithGrid(), 0);
		ListView listView = (ListView) list.findViewById(R.id.list);
		// 15 entries can only come from the server, since the empty file holds none.
		await("the server's first page", () -> listView.getAdapter() != null && CouponListActivity.couponList.size() == 15);
	}

	@Test
	public void aRecycledCellKeepsItsOwnStoresIcon() throws Exception {
		main m = launchWithGrid();
		GridView grid = (GridView) m.findViewById(R.id.grid);
		List<Store> stores = new ArrayList<Store>();
		for (int i = 0; i < 3; i++) {
			stores.add((Store) grid.getAdapter().getItem(i));
		}
		// Store 1's icon is already loaded while store 0's cached file is deleted. Store 0's icon
		// then arrives late and store 1's is ready at once.
		File icon0 = new File(UrlParser.Id2FilePath(stores.get(0).getId()));
		await("the store icons", () -> icon0.isFile() && stores.get(1).GetIcon() != null);
		assertTrue(icon0.delete());

		// The cell starts loading store 0's icon and is reused for store 1 before it arrives.
		StoreAdapter adapter = new StoreAdapter(grid, stores);
		View cell = grid.getChildAt(0);
		// Binds the same cell to store 0 and then to store 1, as the grid does when it recycles a
		// view.
		adapter.getView(0, cell, grid);
		adapter.getView(1, cell, grid);
		ImageView icon = (ImageView) cell.findViewById(R.id.icon);
		// The bitmap shown now is store 1's.
		Bitmap shown = ((BitmapDrawable) icon.getDrawable()).getBitmap();
		awaitImageCallback("store 0's icon", icon0);
		// The late callback for store 0 must leave store 1's bitmap in place.
		assertSame(shown, ((BitmapDrawable) icon.getDrawable()).getBitmap());
	}

	/**
	 * With no network and no cache, a NetworkAlertDialog opens instead of the grid.
	 */
	@Test
	public void alertWithoutNetworkOrCacheAndRetryFillsTheGrid() {
		setNetwork(false);
		main m = launch();
		Dialog alert = ShadowDialog.getLatestDialog();
		assertTrue(alert instanceof NetworkAlertDialog);
		assertTrue(alert.isShowing());

		setNetwork(true);
		// The network is back on before Retry is pressed, so the retry can load the grid.
		alert.findViewById(R.id.btnPromptRetry).performClick();
		GridView grid = (GridView) m.findViewById(R.id.grid);
		await("the store grid", () -> grid.getChildCount() == 3);
		assertFalse(alert.isShowing());
	}

	@Test
	public void alertSettingsOpensWirelessSettingsAndAsksAgainOnReturn() {
		setNetwork(false);
		main m = launch();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnPromptSet).performClick();
		// Idling the main looper runs the work the click posted, including the activity start.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult settings = shadowOf(m).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, settings.intent.getAction());
		// No store request may go out while the user is in settings.
		assertEquals(0, stub.received("Coupon.StoreList").size());

		setNetwork(true);
		// Even a cancelled result must trigger the network check and the reload.
		shadowOf(m).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		GridView grid = (GridView) m.findViewById(R.id.grid);
		await("the store grid", () -> grid.getChildCount() == 3);
	}

	@Test
	public void backAsksBeforeLeavingAndOnlyOkFinishesMain() {
		main m = launch();
		m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt instanceof ExitAppDialog);
		assertEquals(m.getString(R.string.exit_app_msg), shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling lets the dismissal run before the dialog's state is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prompt.isShowing());
		assertFalse(m.isFinishing());

		m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(m.isFinishing());
	}

	@Test
	public void storeListParsingYieldsNothingOnAnErrorAndStopsAtAMissingField() throws Exception {
		// A nonzero err_code gives an empty list even though detail is a valid array.
		assertTrue(CouponObjectParser.ParseStoreList(new JSONObject("{\"err_code\":\"1\",\"detail\":[]}")).isEmpty());

		// The second store lacks "store". Parsing stops there, so the complete third store is
		// dropped too.
		List<Store> stores = CouponObjectParser.ParseStoreList(new JSONObject("{\"err_code\":\"0\",\"detail\":["
				+ "{\"_id\":\"s1\",\"name\":\"A\",\"store\":\"a\",\"need_print\":\"true\",\"url\":\"http://host/a.png\"},"
				+ "{\"_id\":\"s2\",\"name\":\"B\",\"need_print\":\"false\",\"url\":\"http://host/b.png\"},"
				+ "{\"_id\":\"s3\",\"name\":\"C\",\"store\":\"c\",\"need_print\":\"false\",\"url\":\"http://host/c.png\"}]}"));
		assertEquals(1, stores.size());
		assertEquals("a", stores.get(0).getStore());
		// The string "true" in need_print becomes a true flag.
		assertTrue(stores.get(0).isNeedPrint());
	}

	@Test
	public void printFlagHoldsOnlyForAStoreMarkedTrue() {
		CouponApp app = app();
		// Before any flags are set, the lookup gives false.
		assertFalse(app.checkStorePrintStatus("a"));
		Map<String, Boolean> flags = new HashMap<String, Boolean>();
		flags.put("a", true);
		flags.put("b", false);
		app.setmStorePrint(flags);
		assertTrue(app.checkStorePrintStatus("a"));
		assertFalse(app.checkStorePrintStatus("b"));
		// An absent key and a null key both give false, like a store marked false.
		assertFalse(app.checkStorePrintStatus("c"));
		assertFalse(app.checkStorePrintStatus(null));
	}
}
