/*
 * Covers the dialogs: sharing a coupon by e-mail, the about box leading to feedback, and the
 * update that the stub offers at launch. The click helper runs the main looper after a button and
 * returns the newest dialog, so a dialog that opens another one can be followed step by step. Sent
 * mail lands as files in the outbox, and other requests are read back from the stub's record by
 * method name.
 */
package com.ralririo.coupon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.ralririo.coupon.net.NetConfig;
import com.ralririo.coupon.update.UpdateInfo;
import com.ralririo.coupon.update.UpdateUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7 to 9: sharing by e-mail, about and feedback, and the update. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest extends AppHarness {

	/**
	 * Returns the latest dialog: the one the button opened, or the same dialog when it opened
	 * none.
	 */
	private static Dialog click(Dialog dialog, int button) {
		dialog.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Goes through about, since about only sets main's flag and main opens the feedback dialog
	 * after the dismissal, which the idle in click lets happen.
	 */
	private static Dialog submitFeedback(main m, String feedback) {
		m.findViewById(R.id.btnAbout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about instanceof AboutDialog);
		Dialog dialog = click(about, R.id.btnFeedback);
		assertTrue(dialog instanceof FeedbackDialog);
		((EditText) dialog.findViewById(R.id.edit_feedback)).setText(feedback);
		((EditText) dialog.findViewById(R.id.edit_feedback_email)).setText("me@mail.example");
		return click(dialog, R.id.btnFeedbackSubmit);
	}

	@Test
	public void shareKeepsABadAddressAndMailsTheCouponToAGoodOneItRemembers() throws Exception {
		CouponListActivity list = openStore(launchWithGrid(), 1);
		CouponDetailActivity detail = openCoupon(list, 0);
		clickText(detail.getWindow().getDecorView(), detail.getString(R.string.share));
		Dialog share = ShadowDialog.getLatestDialog();
		assertTrue(share instanceof ShareDialog);
		EditText email = (EditText) share.findViewById(R.id.editEmail);

		// This address has a host with no dot; it is refused with a toast, and the dialog stays
		// open.
		email.setText("user@host");
		click(share, R.id.btnSend);
		assertEquals("请检查E-mail地址", ShadowToast.getTextOfLatestToast());
		assertTrue(share.isShowing());

		// A dotted, hyphenated host is accepted: the dialog closes and the stub writes one mail to
		// the outbox.
		email.setText("first.last@mail-box.example.com");
		click(share, R.id.btnSend);
		assertFalse(share.isShowing());
		await("the mail", () -> outbox.list().length == 1
				&& "优惠券发送中，请稍候".equals(ShadowToast.getTextOfLatestToast()));
		String mail = new String(Files.readAllBytes(outbox.listFiles()[0].toPath()), StandardCharsets.UTF_8);
		// The mail starts with its To: line and carries the coupon's title.
		assertTrue(mail, mail.startsWith("To: first.last@mail-box.example.com\n"));
		assertTrue(mail, mail.contains("咖啡优惠 1"));

		detail.finish();
		CouponDetailActivity next = openCoupon(list, 1);
		clickText(next.getWindow().getDecorView(), next.getString(R.string.share));
		EditText remembered = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editEmail);
		// The next share dialog comes filled with the last accepted address.
		assertEquals("first.last@mail-box.example.com", remembered.getText().toString());

		// An answer that is not JSON (an image here, with no '{') is a failed send.
		NetConfig.serverRootAddr = stub.resourceAddr() + "icon/s1.png";
		// Sends again from the remembered address, now to the image path, so the failure toast
		// must follow.
		click(ShadowDialog.getLatestDialog(), R.id.btnSend);
		await("the failure", () -> "优惠券发送失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void shareWithoutNetworkOnlyShowsAToast() {
		CouponDetailActivity detail = openCoupon(openStore(launchWithGrid(), 1), 0);
		Dialog before = ShadowDialog.getLatestDialog();
		setNetwork(false);
		clickText(detail.getWindow().getDecorView(), detail.getString(R.string.share));
		assertEquals("请检查网络连接", ShadowToast.getTextOfLatestToast());
		// Only the toast appears; the latest dialog is still the one from before.
		assertEquals(before, ShadowDialog.getLatestDialog());
	}

	@Test
	public void aboutLeadsToFeedbackWhichTheServerRecordsWithThanks() throws Exception {
		main m = launchWithGrid();
		submitFeedback(m, "翻页再快一点");
		await("the thanks", () -> "感谢您提交反馈！".equals(ShadowToast.getTextOfLatestToast()));
		// The stub records the text, the e-mail and the app's package name.
		JSONObject sent = stub.received("Service.SendFeedback").get(0);
		assertEquals("翻页再快一点", sent.getString("feedback"));
		assertEquals("me@mail.example", sent.getString("email"));
		assertEquals("com.ralririo.coupon", sent.getString("package_name"));
	}

	@Test
	public void aboutGotItClosesAndEmptyFeedbackGetsNoThanks() {
		main m = launchWithGrid();
		m.findViewById(R.id.btnAbout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog about = ShadowDialog.getLatestDialog();
		// Got it opens nothing, so the latest dialog is still about.
		assertEquals(about, click(about, R.id.btnGotit));
		assertFalse(about.isShowing());

		submitFeedback(m, "");
		// The empty text still reaches the stub, so the thanks is left out after its answer comes
		// back.
		await("the refusal", () -> stub.received("Service.SendFeedback").size() == 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowToast.showedToast("感谢您提交反馈！"));
	}

	@Test
	public void installDownloadsTheOfferedApkNotifiesAndOpensTheInstaller() throws Exception {
		main m = launchWithGrid();
		// The stub offers an update at launch, so main shows this dialog without a tap.
		await("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
		Dialog update = ShadowDialog.getLatestDialog();
		assertEquals("新版本 1.1", ((TextView) update.findViewById(R.id.update_title)).getText().toString());
		assertEquals("修正了优惠券列表翻页的问题。", ((TextView) update.findViewById(R.id.update_content)).getText().toString());

		click(update, R.id.btnUpdateInstall);
		await("the installer", () -> shadowOf(app()).peekNextStartedActivity() != null);
		File apk = new File(NetConfig.getLocalRoot() + "update.apk");
		Intent install = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The installer is opened by viewing the saved update.apk with the package-archive type.
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The saved file matches the stub's package byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/res/update/coupon-2.apk").toPath()),
				Files.readAllBytes(apk.toPath()));
		ShadowNotificationManager notifications = shadowOf((NotificationManager)
				m.getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE));
		// By the end notification 1 is gone and notification 2 carries the finish ticker.
		assertNull(notifications.getNotification(1));
		assertEquals(m.getString(R.string.download_finish), notifications.getNotification(2).tickerText);
	}

	@Test
	public void installWhoseDownloadFailsOpensNoInstaller() throws Exception {
		main m = launchWithGrid();
		await("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
		// With the stub stopped, the download cannot connect.
		stub.stop();
		click(ShadowDialog.getLatestDialog(), R.id.btnUpdateInstall);
		// Tasks run one after another: this one ends after the download has.
		CountDownLatch downloaded = new CountDownLatch(1);
		// The serial executor runs tasks one at a time, so this countdown runs only once the
		// download task has ended, even when it has failed.
		AsyncTask.SERIAL_EXECUTOR.execute(downloaded::countDown);
		assertTrue(downloaded.await(30, TimeUnit.SECONDS));
		// Lets the task's result reach the main thread before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app()).peekNextStartedActivity());
		assertNull(shadowOf((NotificationManager) m.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2));
	}

	@Test
	public void updateCancelDownloadsNothing() {
		launchWithGrid();
		await("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
		// Cancel starts no download, so no installer is asked for and no file is left behind.
		click(ShadowDialog.getLatestDialog(), R.id.btnUpdateCancel);
		assertNull(shadowOf(app()).peekNextStartedActivity());
		assertFalse(new File(NetConfig.getLocalRoot() + "update.apk").exists());
	}

	@Test
	public void updateAnswerWithoutAnOfferOrWithAnErrorGivesNoUpdate() throws Exception {
		// err_code 0 with updateable false gives an object whose status is false, not null.
		UpdateInfo none = UpdateUtil.ParseUpdateInfo(new JSONObject("{\"err_code\":\"0\",\"detail\":{\"updateable\":\"false\"}}"));
		assertNotNull(none);
		assertFalse(none.getStatus());
		// Any other err_code gives null even with an offer, as does an answer without detail.
		assertNull(UpdateUtil.ParseUpdateInfo(new JSONObject("{\"err_code\":\"1\",\"detail\":{\"updateable\":\"true\"}}")));
		assertNull(UpdateUtil.ParseUpdateInfo(new JSONObject("{\"err_code\":\"0\"}")));
	}
}
