/*
 * Drives the coupon list, the detail and the image viewer of the running app against the stub
 * server, checking both what the screens show and which requests reach the stub. Most tests walk
 * down from launchWithGrid through openStore and openCoupon, because the list and the detail share
 * CouponListActivity's static couponList and couponIndex, which are filled on the way. Pages and
 * images arrive from background threads, so checks wait with await, which polls the main looper.
 * Two tests call the app directly instead: one the list adapter, one the coupon parser.
 */
package com.ralririo.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralririo.coupon.net.NetConfig;
import com.ralririo.coupon.net.UrlParser;
import com.ralririo.coupon.util.CouponObjectParser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4 to 6: a store's coupon list, a coupon's detail and the image viewer. */
@RunWith(RobolectricTestRunner.class)
public class CouponScreensTest extends AppHarness {

	/**
	 * Reads a TextView's current text under root; a view of another type makes the cast fail.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Gives the resource id that the ImageView's current drawable was built from, so icons are
	 * compared by resource and not by pixels.
	 */
	private static int resourceOf(View root, int id) {
		return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Lists the offset of every coupon-list request the stub has recorded, in order, so a refresh
	 * of the first page (offset 0 again) can be told apart from a request for the next page.
	 */
	private List<Integer> offsetsAsked() throws Exception {
		List<Integer> offsets = new ArrayList<Integer>();
		for (JSONObject param : stub.received("Coupon.CouponList")) {
			offsets.add(param.getInt("offset"));
		}
		return offsets;
	}

	@Test
	public void listShowsTheFirstPageAndItsCachedFooterLoadsTheNextPageOnce() throws Exception {
		main m = launchWithGrid();
		CouponListActivity list = openStore(m, 0);
		ListView listView = (ListView) list.findViewById(R.id.list);
		// A size of 15 is one full page; the adapter check makes sure the list view is bound to
		// the list.
		await("the first page", () -> listView.getAdapter() != null && CouponListActivity.couponList.size() == 15);
		// A full first page from the server, with no cache before it, also ends in the footer.
		assertEquals(1, listView.getFooterViewsCount());
		assertEquals("汉堡店", text(list.getWindow().getDecorView(), R.id.coupon_list_title));
		assertEquals(R.drawable.dayin1_2, resourceOf(list.getWindow().getDecorView(), R.id.coupon_list_print));
		View row = listView.getChildAt(0);
		assertEquals("汉堡优惠 1", text(row, R.id.text_detail));
		assertEquals("有效期至2012-12-11", text(row, R.id.text_detail_time));
		assertEquals("8折", text(row, R.id.text_detail_coupon_price));
		assertEquals(R.drawable.jin_list, resourceOf(row, R.id.img_coupon_type));
		assertEquals(View.VISIBLE, row.findViewById(R.id.img_tujian_xiao).getVisibility());
		assertEquals(View.INVISIBLE, listView.getChildAt(1).findViewById(R.id.img_tujian_xiao).getVisibility());
		// The thumbnail comes later from the image loader, and the loading spinner is hidden once
		// it has arrived, so both are awaited together.
		await("the thumbnail", () -> ((ImageView) row.findViewById(R.id.img_detail)).getDrawable() != null
				&& row.findViewById(R.id.img_loading).getVisibility() == View.GONE);
		// Back finishes only the list, and main stays, so the same grid can open the store again.
		clickText(list.getWindow().getDecorView(), list.getString(R.string.back));
		assertTrue(list.isFinishing());

		// The second opening finds the first page cached and shows it with its footer before the
		// server answers.
		CouponListActivity again = openStore(m, 0);
		ListView cached = (ListView) again.findViewById(R.id.list);
		assertEquals(1, cached.getFooterViewsCount());
		// The list still asks the server for page 0; waiting for that answer lets the failure
		// below fall on the next page.
		await("the server's first page", () -> again.findViewById(R.id.linearLayoutLoading1).getVisibility() == View.GONE);
		// An answer that is not JSON (an image here, with no '{') fails the page, and a later
		// scroll to the footer asks again.
		NetConfig.serverRootAddr = stub.resourceAddr() + "icon/s1.png";
		// Scrolling to the last row, the footer, is what asks for the page at offset 15.
		cached.setSelection(cached.getCount() - 1);
		await("the failed page", () -> "优惠券列表载入失败，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
		NetConfig.serverRootAddr = stub.rootAddr();
		// The selection is repeated inside the wait because a failed page is asked again only when
		// the footer is reached anew.
		await("the next page", () -> {
			cached.setSelection(cached.getCount() - 1);
			return CouponListActivity.couponList.size() > 15;
		});
		Set<String> ids = new HashSet<String>();
		for (Coupon coupon : CouponListActivity.couponList) {
			ids.add(coupon.getID());
		}
		// 15 from the first page plus 2 from the short second page; equal counts in the set and
		// the list mean that no coupon was added twice.
		assertEquals(17, ids.size());
		assertEquals(17, CouponListActivity.couponList.size());

		// The short page was the last: the footer goes and nothing more is asked.
		cached.setSelection(cached.getCount() - 1);
		// Runs whatever the last scroll posted, so any further request would show up in the
		// offsets below.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, cached.getFooterViewsCount());
		// One request at 0 for each opening and one at 15; the failed try went to the image path,
		// so the stub did not record it as a coupon-list call.
		assertEquals(List.of(0, 0, 15), offsetsAsked());
	}

	@Test
	public void aRecycledRowKeepsItsOwnCouponsThumbnail() throws Exception {
		CouponListActivity list = openStore(launchWithGrid(), 0);
		ListView listView = (ListView) list.findViewById(R.id.list);
		await("the first page", () -> listView.getAdapter() != null && CouponListActivity.couponList.size() == 15);
		List<Coupon> coupons = CouponListActivity.couponList;
		File thumb0 = new File(UrlParser.Id2ThumbFilePath(coupons.get(0).getID()));
		await("the thumbnails", () -> thumb0.isFile() && coupons.get(1).getThumb() != null);
		// Without coupon 0's saved thumbnail the new adapter has to download it again, so its
		// callback comes after the row has been reused.
		assertTrue(thumb0.delete());

		// The row starts loading coupon 0's thumbnail and is reused for coupon 1 before it arrives.
		CouponAdapter adapter = new CouponAdapter(listView, coupons);
		// Binding the row to coupon 0 starts that download.
		View row = adapter.getView(0, null, listView);
		// The same row is rebound to coupon 1, whose thumbnail is already loaded, so the row shows
		// it at once.
		adapter.getView(1, row, listView);
		ImageView image = (ImageView) row.findViewById(R.id.img_detail);
		Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
		awaitImageCallback("coupon 0's thumbnail", thumb0);
		// After coupon 0's callback the row must still hold coupon 1's bitmap, the very same
		// object.
		assertSame(shown, ((BitmapDrawable) image.getDrawable()).getBitmap());
		assertEquals(View.GONE, row.findViewById(R.id.img_loading).getVisibility());
	}

	@Test
	public void detailShowsTheCouponFlingWrapsAndAStayOverThreeSecondsIsReported() throws Exception {
		CouponListActivity list = openStore(launchWithGrid(), 1);
		ActivityController<CouponDetailActivity> controller = openCouponController(list, 2);
		CouponDetailActivity detail = controller.get();
		View page = detail.getWindow().getDecorView();
		assertEquals("凭券购买咖啡 3", text(page, R.id.coupon_detail_title_first));
		assertEquals("有效期至 2013-01-13", text(page, R.id.coupon_detail_time_first));
		assertEquals(R.drawable.jin_detail, resourceOf(page, R.id.coupon_detail_type_first));
		assertEquals(View.GONE, page.findViewById(R.id.coupon_print_first).getVisibility());
		ImageView image = (ImageView) page.findViewById(R.id.coupon_detail_img_first);
		await("the coupon's image", () -> image.getDrawable() != null);
		assertEquals(300, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		long down = SystemClock.uptimeMillis();
		// A leftward swipe of 200 px in 60 ms: down at x 300, move to 200, up at 100, all at y
		// 200.
		detail.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, down, down, 300, 200));
		detail.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, down, down + 30, 200, 200));
		detail.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, down, down + 60, 100, 200));
		// Starting from position 2, the fling lands on 0, so the detail wraps around the end of
		// the list and updates the shared index.
		assertEquals(0, CouponListActivity.couponIndex);
		assertEquals("凭券购买咖啡 1", text(page, R.id.coupon_detail_title_second));
		assertEquals(View.VISIBLE, page.findViewById(R.id.coupon_tujian_second).getVisibility());

		// Stays just over the three seconds the report needs.
		Thread.sleep(3100);
		clickText(page, detail.getString(R.string.back));
		assertTrue(detail.isFinishing());
		// Pausing is what sends the report, so the controller is kept to drive the detail's
		// lifecycle after it finishes.
		controller.pause();
		await("the stay report", () -> stub.received("Coupon.OnClickCoupon").size() == 1);
		// The cid belongs to coupon 0, the coupon on screen when the detail left, not the one it
		// opened on.
		assertEquals("c01", stub.received("Coupon.OnClickCoupon").get(0).getString("cid"));
	}

	@Test
	public void detailWithoutTheSharedListClosesInsteadOfCrashing() {
		// As when the system brings the detail back alone, before any list has been loaded.
		CouponListActivity.couponList = null;
		// With couponList null, the detail finishes during setup instead of reading the list.
		CouponDetailActivity detail = Robolectric.buildActivity(CouponDetailActivity.class).setup().get();
		assertTrue(detail.isFinishing());
	}

	@Test
	public void tappedImageOpensInTheViewerWhereOneFingerDragsAndAPinchStopsAt150Pixels() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CouponDetailActivity detail = openCoupon(openStore(launchWithGrid(), 1), 0);
		ImageView image = (ImageView) detail.findViewById(R.id.coupon_detail_img_first);
		// Until the full image has arrived a tap only asks to wait.
		await("the viewer", () -> {
			int[] at = new int[2];
			image.getLocationInWindow(at);
			float x = at[0] + image.getWidth() / 2f;
			float y = at[1] + image.getHeight() / 2f;
			long down = SystemClock.uptimeMillis();
			detail.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, down, down, x, y));
			detail.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, down, down + 50, x, y));
			return shadowOf(detail).peekNextStartedActivity() != null;
		});
		ImageDisplayActivity viewer = follow(detail);
		ImageView shown = (ImageView) viewer.findViewById(R.id.iv_imgdisplay);
		Bitmap bitmap = ((BitmapDrawable) shown.getDrawable()).getBitmap();
		// The viewer shows the very bitmap the application holds as current, not a second copy.
		assertSame(app().getmCurmap(), bitmap);
		assertEquals(300, bitmap.getWidth());

		float[] shownAtFirst = new float[9];
		shown.getImageMatrix().getValues(shownAtFirst);
		long down = SystemClock.uptimeMillis();
		// One finger moves from (100, 200) to (130, 240), so the image must move 30 across and 40
		// down.
		viewer.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, down, down, 100, 200));
		viewer.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, down, down + 10, 130, 240));
		viewer.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, down, down + 20, 130, 240));
		float[] before = new float[9];
		shown.getImageMatrix().getValues(before);
		assertEquals(shownAtFirst[Matrix.MTRANS_X] + 30, before[Matrix.MTRANS_X], 1e-3f);
		assertEquals(shownAtFirst[Matrix.MTRANS_Y] + 40, before[Matrix.MTRANS_Y], 1e-3f);

		down = SystemClock.uptimeMillis();
		// A second finger goes down at (300, 200), 200 px from the first.
		viewer.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, down, down, 100, 200));
		// The pointer index in the action's upper bits marks pointer 1 as the finger that went
		// down.
		viewer.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				down, down + 10, 100, 200, 300, 200));
		// The spread shrinks from 200 px to 20 px, a tenth, which would take the image far below
		// the limit, so the scale stops at 150/200 = 0.75 of the scale before.
		viewer.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, down, down + 20, 190, 200, 210, 200));
		float[] after = new float[9];
		shown.getImageMatrix().getValues(after);
		// The 300 x 200 image stops when its shorter side, the height, reaches 150 px.
		assertEquals(before[Matrix.MSCALE_X] * 150f / 200f, after[Matrix.MSCALE_X], 1e-4f);
	}

	@Test
	public void couponParsingDropsTheTypeWithoutADiscountAndRecommendsByPresence() throws Exception {
		List<Coupon> coupons = CouponObjectParser.ParseCouponList(new JSONObject("{\"err_code\":\"0\",\"detail\":["
				+ "{\"_id\":\"a\",\"store\":\"s\",\"title\":\"A\",\"endtime\":\"e\",\"coupon_type\":1,\"discount\":\"\",\"img\":\"http://h/a.jpg\"},"
				+ "{\"_id\":\"b\",\"store\":\"s\",\"title\":\"B\",\"endtime\":\"e\",\"coupon_type\":2,\"img\":\"http://h/b.jpg\"},"
				+ "{\"_id\":\"c\",\"store\":\"s\",\"title\":\"C\",\"endtime\":\"e\",\"coupon_type\":2,\"discount\":\"5\",\"recommend\":\"0\",\"img\":\"http://h/c.jpg\"}]}"));
		assertEquals(3, coupons.size());
		// Coupon a has type 1 with an empty discount and b has type 2 with no discount; both come
		// back as type 0.
		assertEquals(0, coupons.get(0).getType());
		assertEquals(0, coupons.get(1).getType());
		// Coupon c keeps type 2 because its discount is set.
		assertEquals(2, coupons.get(2).getType());
		// Coupon a has no recommend key; c's value is "0" yet counts as recommended, since only
		// the key's presence matters.
		assertEquals(false, coupons.get(0).isRecommend());
		assertEquals(true, coupons.get(2).isRecommend());
		assertNotNull(coupons.get(2).getImgOriUrl());
	}
}
