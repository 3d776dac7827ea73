/*
 * Drives the WeChat and Alipay pay and refund screens end to end under Robolectric against a local
 * HTTP server process, run from stubs/UpayServer.java, which keeps its orders in memory for the
 * whole class. Each test builds a screen from an intent that carries a Store and the amount or
 * order extras. It then feeds a payment code through the scanner activity that the screen starts,
 * by camera frame, the external-scanner field or the input dialog. Finally it idles the main
 * looper until the screen sets a result and checks the result code, the extras and the message
 * shown. Refund tests first pay an order through the screen and reuse its id.
 */
package cn.brisatix.upay.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import cn.brisatix.upay.R;
import cn.brisatix.upay.bean.Store;
import cn.brisatix.upay.network.UpayNetwork;
import cn.brisatix.upay.util.DeviceUtil;
import zenravex.CaptureActivity;
import zenravex.CaptureActivityTest;

/**
 * The pay and refund screens against the payment server's stand-in (stubs/UpayServer.java),
 * started here on a free port of this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class PayActivityTest {
	/**
	 * Both codes are 18 digits, which the server requires. Each account the tests expect is
	 * derived from one of them, as the server does it.
	 */
	private static final String WECHAT_CODE = "134567890123456789";
	private static final String ALIPAY_CODE = "284567890123456789";
	private static Process server;
	private static String serverUrl;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port "0" lets the OS pick a free port, and the other three arguments must match the
		// Store built in intent(). The relative source path needs the working directory to be the
		// project root, and running a .java file directly needs the JDK's source-file mode.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpayServer.java", "0", "store001", "app001", "key001")
				.redirectErrorStream(true).start();
		// Blocks until the server prints its listening line, so no test runs before the port is
		// open.
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		serverUrl = "http://127.0.0.1:" + line.substring(line.lastIndexOf(':') + 1);
	}

	@AfterClass
	public static void stopServer() {
		// Ends the child process, and every order with it.
		server.destroy();
	}

	@Before
	public void pointAtServer() {
		// Set before every test so that each screen's requests go to this class's server.
		UpayNetwork.setServerUrl(serverUrl);
	}

	/**
	 * Store ids match the server's arguments. Only the appkey varies, so a test can pass a wrong
	 * one and get 40003. "8888" is the password that enterPassword must type to get past the
	 * refund dialog.
	 */
	private static Intent intent(Class<? extends Activity> screen, String category, String appkey) {
		Store store = new Store();
		store.setBrisatix_store_id("store001");
		store.setBrisatix_appid("app001");
		store.setBrisatix_appkey(appkey);
		store.setBrisatix_manager_password("8888");
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("arg_store", store).putExtra("category", category)
				.putExtra("linkOrderId", "LINK-1");
	}

	private static <T extends Activity> T pay(Class<T> screen, long amount, String appkey) {
		// setup() runs the activity through create, start and resume, so a pay screen has already
		// started its scanner when this returns.
		return Robolectric.buildActivity(screen, intent(screen, "checkout", appkey).putExtra("amount", amount)).setup().get();
	}

	private static <T extends Activity> T refund(Class<T> screen, String orderId, long amount) {
		// Refunds always use the right appkey, so only the order's state decides the answer.
		return Robolectric.buildActivity(screen, intent(screen, "revoke", "key001").putExtra("amount", amount).putExtra("orderId", orderId)).setup()
				.get();
	}

	/** Opens the scanner that the pay screen started. */
	private static CaptureActivity scanner(Activity payScreen) {
		// Robolectric removes the intent it returns here, so each pay screen yields its scanner to
		// only one call.
		Intent started = shadowOf(payScreen).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(CaptureActivity.class, started).setup().get();
	}

	/** Types the code on the scanner's external-scanner page. */
	private static void typeCode(Activity payScreen, String code) {
		((EditText) scanner(payScreen).findViewById(R.id.etInput)).setText(code);
	}

	private static Intent awaitResult(Activity screen) throws InterruptedException {
		// At most 1000 rounds of 20 ms, about 20 s. Idling runs what background work posted to the
		// main looper, and the sleep gives that work time to finish.
		for (int i = 0; i < 1000 && shadowOf(screen).getResultIntent() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertNotNull("no result", shadowOf(screen).getResultIntent());
		return shadowOf(screen).getResultIntent();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * State 1 means paid, and the screen must show "支付成功" in its message view.
	 */
	private static Intent assertPaid(Activity screen, int resultCode, long amount, String account, String payMethod) throws InterruptedException {
		Intent result = awaitResult(screen);
		assertEquals(resultCode, shadowOf(screen).getResultCode());
		assertEquals(amount, result.getLongExtra("amount", 0));
		assertEquals(account, result.getStringExtra("account"));
		assertEquals(1, result.getIntExtra("state", -1));
		assertEquals(payMethod, result.getStringExtra("payMethod"));
		assertEquals("", result.getStringExtra("batchNo"));
		assertNotNull(result.getStringExtra("time"));
		assertEquals("支付成功", text(screen, R.id.tvErrorMsg));
		return result;
	}

	/**
	 * The error code must appear both in the result and on screen. The message only has to contain
	 * the given text, and the full text is reported when it does not.
	 */
	private static void assertError(Activity screen, int resultCode, String errCode, String message) throws InterruptedException {
		Intent result = awaitResult(screen);
		assertEquals(resultCode, shadowOf(screen).getResultCode());
		assertEquals(0, result.getIntExtra("state", -1));
		assertEquals(errCode, result.getStringExtra("errCode"));
		assertEquals(errCode, text(screen, R.id.tvErrorCode));
		assertTrue(text(screen, R.id.tvErrorMsg), text(screen, R.id.tvErrorMsg).contains(message));
	}

	/** Pays through the screen and gives the order's id. */
	private static String paidOrder(Class<? extends Activity> screen, long amount, String code) throws InterruptedException {
		// Callers pass amounts below 10000, so the server pays at once and the result already
		// carries the order id.
		Activity paid = pay(screen, amount, "key001");
		typeCode(paid, code);
		return awaitResult(paid).getStringExtra("orderId");
	}

	/** Enters the manager password in the refund's dialog. */
	private static Dialog enterPassword(String password) {
		// The dialog is returned so callers can see whether it stayed open: a wrong password keeps
		// it showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_password)).setText(password);
		dialog.findViewById(R.id.dialog_btn_ok).performClick();
		return dialog;
	}

	@Test
	public void missingExtrasShowTheirErrorOnThePhoneLayoutAndOkCloses() throws Exception {
		// No "amount" extra, so the screen must fail with 60003. Without the xlarge qualifier the
		// main view fills the width.
		WechatActivity screen = Robolectric.buildActivity(WechatActivity.class, intent(WechatActivity.class, "checkout", "key001")).setup().get();
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, screen.findViewById(R.id.mainView).getLayoutParams().width);
		assertError(screen, 7, "60003", "ARG_AMOUNT");
		screen.findViewById(R.id.btnError).performClick();
		assertTrue(screen.isFinishing());

		// Amount present but store removed gives 60004.
		Intent noStore = intent(WechatActivity.class, "checkout", "key001").putExtra("amount", 1500L);
		noStore.removeExtra("arg_store");
		assertError(Robolectric.buildActivity(WechatActivity.class, noStore).setup().get(), 7, "60004", "ARG_STORE");
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void padGetsThePadLayout() {
		WechatActivity screen = Robolectric.buildActivity(WechatActivity.class, intent(WechatActivity.class, "checkout", "key001")).setup().get();
		// On an xlarge screen the main view is 480 dp wide, converted to pixels for this display.
		assertEquals(DeviceUtil.dpToPx(480, screen), screen.findViewById(R.id.mainView).getLayoutParams().width);
	}

	@Test
	public void wechatPaysSmallAtOnceAndLargeThroughPolling() throws Exception {
		WechatActivity screen = pay(WechatActivity.class, 1500, "key001");
		CaptureActivityTest.showFrame(scanner(screen), WECHAT_CODE, BarcodeFormat.CODE_128);
		// The server builds the openid as "o" plus the hex of the code's number.
		String openid = "o" + Long.toHexString(Long.parseLong(WECHAT_CODE));
		assertPaid(screen, 7, 1500, openid, "UPAY_WEIXIN");

		// 20000 is at least the server's LARGE_AMOUNT of 10000, so the order comes back with
		// status 0 and is paid only at the next /order/query.
		screen = pay(WechatActivity.class, 20000, "key001");
		typeCode(screen, WECHAT_CODE);
		// The idles and the half-second pause let the status-0 answer reach the screen, which must
		// then show the waiting notice.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("等待用户付款...", text(screen, R.id.tvNotice));
		assertPaid(screen, 7, 20000, openid, "UPAY_WEIXIN");
	}

	@Test
	public void alipayPaysSmallAtOnceAndLargeThroughPolling() throws Exception {
		AlipayActivity screen = pay(AlipayActivity.class, 990, "key001");
		typeCode(screen, ALIPAY_CODE);
		assertPaid(screen, 2, 990, "284****6789", "UPAY_ALIPAY");

		screen = pay(AlipayActivity.class, 10000, "key001");
		typeCode(screen, ALIPAY_CODE);
		// 10000 equals LARGE_AMOUNT, which the server compares with >=, so this order also goes
		// through the waiting path.
		assertPaid(screen, 2, 10000, "284****6789", "UPAY_ALIPAY");
	}

	@Test
	public void wechatRefundAsksThePasswordAgainAfterAWrongOne() throws Exception {
		String orderId = paidOrder(WechatActivity.class, 1200, WECHAT_CODE);

		WechatActivity screen = refund(WechatActivity.class, orderId, 1200);
		// The refund screen keeps its main view hidden while it asks for the password.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.mainView).getVisibility());
		Dialog dialog = enterPassword("1111");
		assertTrue(dialog.isShowing());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_password_error).getVisibility());
		assertFalse(enterPassword("8888").isShowing());
		Intent result = awaitResult(screen);
		assertEquals(6, shadowOf(screen).getResultCode());
		// State 2 means refunded. WeChat refunds end with result code 6, against 7 for WeChat
		// payments.
		assertEquals(2, result.getIntExtra("state", -1));
		assertEquals(orderId, result.getStringExtra("orderId"));
		assertEquals("退款成功", text(screen, R.id.tvErrorMsg));
	}

	@Test
	public void alipayRefundsAndCancelledPasswordCloses() throws Exception {
		String orderId = paidOrder(AlipayActivity.class, 800, ALIPAY_CODE);

		AlipayActivity screen = refund(AlipayActivity.class, orderId, 800);
		enterPassword("8888");
		Intent result = awaitResult(screen);
		assertEquals(1, shadowOf(screen).getResultCode());
		assertEquals(2, result.getIntExtra("state", -1));

		// a refunded order is not refunded again
		screen = refund(AlipayActivity.class, orderId, 800);
		enterPassword("8888");
		// The order now has status 2, so the server answers 40005 "order is not paid".
		assertError(screen, 1, "40005", "not paid");

		screen = refund(AlipayActivity.class, orderId, 800);
		// Cancelling the password ends the screen with result code 5 and no request.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_cancel).performClick();
		assertEquals(5, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void refusalsAndBadScansAreShownAndSetInTheResult() throws Exception {
		WechatActivity screen = pay(WechatActivity.class, 1500, "wrong-key");
		typeCode(screen, WECHAT_CODE);
		// The server's text is "unknown store or wrong appid or appkey".
		assertError(screen, 7, "40003", "wrong appid or appkey");

		AlipayActivity alipay = pay(AlipayActivity.class, 1500, "key001");
		CaptureActivity scanner = scanner(alipay);
		scanner.findViewById(R.id.btnToScanPage).performClick();
		((EditText) scanner.findViewById(R.id.etInput)).setText("1234567\n");
		assertError(alipay, 2, "40001", "18 digits");

		screen = pay(WechatActivity.class, 1500, "key001");
		scanner(screen).findViewById(R.id.btnInput).performClick();
		Dialog input = ShadowDialog.getLatestDialog();
		((EditText) input.findViewById(R.id.et_text)).setText("ABC-123");
		input.findViewById(R.id.dialog_btn_ok).performClick();
		// The server never answers 60002, so this error comes from the screen itself for a
		// non-numeric code.
		assertError(screen, 7, "60002", "ABC-123");

		screen = pay(WechatActivity.class, 1500, "key001");
		// Cancelling the scanner ends the pay screen with result code 5.
		scanner(screen).findViewById(R.id.btnCancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
	}
}
