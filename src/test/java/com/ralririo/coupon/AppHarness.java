package com.ralririo.coupon;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.ralririo.coupon.db.CouponDBAdapter;
import com.ralririo.coupon.net.NetConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * Runs the app as its host does: the stub server on loopback, NetConfig pointed at it and at a
 * temporary folder, and the launcher activity of the manifest started.
 */
public abstract class AppHarness {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected StubServer stub;
	protected File outbox;

	@Before
	public void startStub() throws Exception {
		outbox = folder.newFolder("outbox");
		stub = new StubServer(new File("stubs/data"), outbox, 0);
		NetConfig.serverRootAddr = stub.rootAddr();
		NetConfig.serverResourceAddr = stub.resourceAddr();
		// The app keeps these on the SD card.
		File sdcard = folder.newFolder("sdcard");
		ReflectionHelpers.setStaticField(NetConfig.class, "storeListIndexPath", new File(sdcard, "storelist").getPath());
		ReflectionHelpers.setStaticField(NetConfig.class, "localRootPath", sdcard + "/cache/");
		ReflectionHelpers.setStaticField(NetConfig.class, "couponListFolderPath", sdcard + "/coupon/");
		// The adapter is a process-wide singleton; each test has a new application and database.
		ReflectionHelpers.setStaticField(CouponDBAdapter.class, "dbAdapter", null);
		setNetwork(true);
	}

	@After
	public void stopStub() {
		stub.stop();
	}

	protected static CouponApp app() {
		return (CouponApp) RuntimeEnvironment.getApplication();
	}

	/** Starts the manifest's launcher activity, as the launcher does. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T launch() {
		Application app = app();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		try {
			Class<T> type = (Class<T>) Class.forName(launch.getComponent().getClassName());
			return Robolectric.buildActivity(type, launch).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the activity that the given one asked for last. */
	protected static <T extends Activity> T follow(Activity from) {
		return AppHarness.<T>followController(from).get();
	}

	@SuppressWarnings("unchecked")
	protected static <T extends Activity> ActivityController<T> followController(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts main and waits for the server's stores in the grid. */
	protected static main launchWithGrid() {
		main m = launch();
		GridView grid = (GridView) m.findViewById(R.id.grid);
		await("the store grid", () -> grid.getChildCount() == 3);
		return m;
	}

	/** Taps a store in the grid and opens its coupon list. */
	protected static CouponListActivity openStore(main m, int position) {
		GridView grid = (GridView) m.findViewById(R.id.grid);
		grid.performItemClick(grid.getChildAt(position), position, position);
		return follow(m);
	}

	/** Taps a coupon of the list, once the server's page is in it, and opens its detail. */
	protected static CouponDetailActivity openCoupon(CouponListActivity list, int position) {
		return openCouponController(list, position).get();
	}

	protected static ActivityController<CouponDetailActivity> openCouponController(CouponListActivity list, int position) {
		ListView listView = (ListView) list.findViewById(R.id.list);
		await("the coupon list", () -> list.findViewById(R.id.linearLayoutLoading1).getVisibility() == View.GONE
				&& listView.getChildCount() > position);
		listView.performItemClick(listView.getChildAt(position), position, position);
		return followController(list);
	}

	/** Clicks the view that shows this text, as a finger does. */
	protected static void clickText(View root, String text) {
		ArrayList<View> views = new ArrayList<View>();
		root.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		views.get(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static MotionEvent touch(int action, long downTime, long eventTime, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(downTime, eventTime, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	protected static void setNetwork(boolean up) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A device's network info carries its type name, which the app reads.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).setActiveNetworkInfo(up ? wifi : null);
	}

	/** Runs the main looper until done holds, while background work and the stub answer. */
	protected static void await(String what, BooleanSupplier done) {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Waits until the image loader has saved the file, then runs the callback it posts after saving. */
	protected static void awaitImageCallback(String what, File saved) throws InterruptedException {
		await(what, () -> saved.isFile());
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
