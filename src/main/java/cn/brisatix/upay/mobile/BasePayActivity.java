/*
 * Drives one scan-to-pay or refund flow on a single screen. onCreate registers a receiver for scan
 * results, then readIntent checks the extras and either shows the refund password dialog or opens
 * the scanner. Scan results, server replies and polling updates arrive as Handler messages keyed
 * by integer codes, and handleMessage switches between the progress and error panels and sets the
 * activity result. Payment runs in PayTask, whose reply goes through handleQueryResult, which may
 * start OrderPollThread. The helper classes read the package-private fields, and subclasses supply
 * the scan type and the success result intent.
 */
package cn.brisatix.upay.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.brisatix.upay.UpayBaseActivity;
import cn.brisatix.upay.bean.HttpResult;
import cn.brisatix.upay.bean.MsgInfo.Category;
import cn.brisatix.upay.bean.OrderResult;
import cn.brisatix.upay.bean.Store;
import cn.brisatix.upay.dialog.RevokePasswordDialog;
import cn.brisatix.upay.network.UpayNetwork;

import zenravex.CaptureActivity;

/**
 * 扫码支付的统一入口；微信、支付宝的退款只需输入密码确认，无需扫码。
 */
public abstract class BasePayActivity extends UpayBaseActivity implements Callback {

	/**
	 * Created along with the activity so it exists before onCreate registers it; onDestroy
	 * unregisters it.
	 */
	private BroadcastReceiver scanReceiver = new ScanResultReceiver(this);
	
	private LinearLayout progressLayout, errorLayout;
	private ProgressBar progressBar;
	private ImageView noticeImage, errorImage;
	private TextView noticeText, errorMsgText, errorCodeText;
	private Button errorButton;
	private View mainView;

	/**
	 * Package-private fields through 206 are read by PayTask, OrderPollThread, ScanResultReceiver
	 * and RevokeCallback; they are set in onCreate and readIntent before any of those run.
	 */
	Handler handler;
	Category category;
	Store store;
	String orderId;
	String subject;
	String linkOrderId;
	long amount;
	private OrderPollThread pollThread;
	/**
	 * Set by handleQueryResult; OrderPollThread queries the order by this value.
	 */
	String orderSn;// 服务器生成的订单号
	ScanType scanType;

	abstract ScanType getScanType();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter scanFilter = new IntentFilter(CaptureActivity.ARG_SCAN_FILTER);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// RECEIVER_NOT_EXPORTED, available from API 33, keeps broadcasts from other apps out;
			// older versions register without a flag.
			registerReceiver(scanReceiver, scanFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(scanReceiver, scanFilter);
		}
		// Must be set before readIntent, because finishWithError switches on it.
		scanType = getScanType();
		setContentView(resourceHelper.getLayout(isPad ? "upay_activity_mpos" : "upay_activity_mpos_phone"));
		initViews();
		// Created before readIntent, which may start flows that post to it; with this activity as
		// Callback, messages reach handleMessage on the main thread.
		handler = new Handler(this);
		readIntent();
	}

	private void initViews() {
		mainView = findViewById(resourceHelper.getId("mainView"));
		//进度显示界面
		progressLayout = findViewById(resourceHelper.getId("llProgress"));
		//错误提示界面
		errorLayout = findViewById(resourceHelper.getId("llError"));
		//进度显示进度条显示
		progressBar = findViewById(resourceHelper.getId("progressBar"));
		//进度显示图片
		noticeImage = findViewById(resourceHelper.getId("imgNotice"));
		//提示界面图片
		errorImage = findViewById(resourceHelper.getId("imgError"));
		//进度提示文本
		noticeText = findViewById(resourceHelper.getId("tvNotice"));
		//error提示文本
		errorMsgText = findViewById(resourceHelper.getId("tvErrorMsg"));
		//错误码
		errorCodeText = findViewById(resourceHelper.getId("tvErrorCode"));
		
		//确定按钮
		errorButton = findViewById(resourceHelper.getId("btnError"));
		errorButton.setOnClickListener(new ErrorButtonListener(this));
	}

	/**
	 * A missing required extra sets an error result and shows the message. It neither returns nor
	 * finishes, so reading continues; without a store, no refund or payment starts.
	 */
	private void readIntent() {
		Log.e("E", "------getIntentData---------------");
		Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}

		if (intent.hasExtra("amount")) {
			// The 0 default applies only if the extra exists under another type.
			amount = intent.getLongExtra("amount", 0L);
		} else {
			finishWithError("未传入商户参数ARG_AMOUNT", 60003);
		}

		if (intent.hasExtra("arg_store")) {
			store = (Store) intent.getSerializableExtra("arg_store");
		} else {
			finishWithError("未传入商户参数ARG_STORE", 60004);
		}

		if (intent.hasExtra("category")) {
			Log.e("E", "------hasExtra ARG_CATEGORY---------------");
			// valueOf throws for a name that matches no Category constant.
			category = Category.valueOf(intent.getStringExtra("category"));
		} else {
			finishWithError("未传入参数ARG_CATEGORY", 60005);
		}
		if (intent.hasExtra("subject")) {
			Log.e("E", "------hasExtra ARG_CATEGORY---------------");
			subject = intent.getStringExtra("subject");
		} else {
			subject = "默认商品";
		}

		if (intent.hasExtra("linkOrderId")) {
			Log.e("E", "------hasExtra ARG_CATEGORY---------------");
			linkOrderId = intent.getStringExtra("linkOrderId");
		} else {
			finishWithError("未传入参数ARG_LINK_ORDER_ID", 60006);
		}
		// A missing store stops here; the other missing extras were only reported.
		if (store == null) {
			return;
		}
		// Refund hides the main view and asks for the manager password; on success RevokeCallback
		// calls revokeOrder. Checkout opens the scanner; any other category does nothing further.
		if (category == Category.revoke) {
			setMaskVisible(true);
			Log.e("E", "------mType---------revoke---------------");
			if (intent.hasExtra("orderId")) {
				orderId = intent.getStringExtra("orderId");
				new RevokePasswordDialog(this, store.getBrisatix_manager_password(), amount, new RevokeCallback(this)).show();
			} else {
				finishWithError("未传入参数ARG_ORDER_ID", 60006);
			}
		} else if (category == Category.checkout) {
			Log.e("E", "------mType---------checkout---------------");
			startCapture();
		}
	}

	/**
	 * 支付时 启动扫码界面
	 */
	private void startCapture() {
		Intent captureIntent = new Intent(BasePayActivity.this, CaptureActivity.class);
		captureIntent.putExtra("amount", amount);
		captureIntent.putExtra(CaptureActivity.ARG_SCAN_LANDSCAPE, store.isIs_landscape());
		// The scanner's result comes back through the registered broadcast receiver, not an
		// activity result.
		startActivity(captureIntent);

	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// 请求失败
		case 400: {
			Object o = msg.obj;
			// A null obj is shown as a network error; the result is set to 5 without extras.
			showErrorMessage("付款失败:", o == null ? "网络错误" : o.toString());
			setResult(5);
			break;
		}
		// 轮询订单状态，超时
		case 3333: {
			Object o = msg.obj;
			showErrorMessage("付款失败", "等待超时");
			setResult(5);
			// Overwrites both the result 5 and the message just shown; for example an Alipay
			// checkout ends with result 2 and errCode "60001".
			finishWithError("付款失败:\n" + (o == null ? "网络错误" : o.toString()), 60001);
			break;
		}
		// 扫码成功，开始支付
		case 20000: {
			showProgress("正在支付中,请稍侯...");
			// obj is the numeric code posted by ScanResultReceiver.
			startPay(msg.obj.toString());
			break;
		}
		// 轮询订单状态，订单支付成功
		case 20001: {
			HttpResult result = (HttpResult) msg.obj;
			// Code 10000 takes the success path and the subclass builds the result; any other code
			// is shown with the server's message.
			if (result.getCode() == 10000) {
				showSuccess(category == Category.checkout ? "支付成功" : "退款成功");
				setBackResult(result, category);
			} else {
				finishWithError(result.getMsg(), result.getCode());
			}
			break;
		}
		// 扫码，条码错误
		case 20004: {
			finishWithError("条码错误:\n\t" + msg.obj.toString(), 60002);
			break;
		}
		// 请求返回结果
		case 200: {
			HttpResult result = (HttpResult) msg.obj;
			if (result.getCode() == 10000) {
				showSuccess(category == Category.checkout ? "支付成功" : "退款成功");
				setBackResult(result, category);
			} else {
				finishWithError(result.getMsg(), result.getCode());
			}
			break;
		}
		// 轮询订单状态，订单关闭
		case 4004: {
			showErrorMessage("订单已关闭", "");
			setResult(5);
			break;
		}
		// 轮询订单状态，等待中
		case 20005: {
			showProgress("等待用户付款...");
			break;
		}
		}
		// Returning false also lets Handler.handleMessage run after this callback.
		return false;
	}

	private void showSuccess(String msg) {
		showError(resourceHelper.getDrawable("brisatix_img_success"), msg);
	}

	// 向服务器请求支付
	private void startPay(String info) {
		new PayTask(this).execute(info);
	}

	/**
	 * 密码验证成功时 请求退款
	 */
	final void revokeOrder(String orderId) {
		// Shows the main view again, which was hidden while the password dialog was up.
		setMaskVisible(false);
		showProgress("正在退款中...");
		// The WeChat refund also sends the amount; both calls get the handler for the reply.
		switch (scanType) {
		case WECHAT:
			UpayNetwork.weChatRevoke(this, store.getBrisatix_store_id(), store.getBrisatix_appid(), store.getBrisatix_appkey(), orderId, amount, handler);
			break;
		case ALIPAY:
			UpayNetwork.alipayRevoke(this, store.getBrisatix_store_id(), store.getBrisatix_appid(), store.getBrisatix_appkey(), orderId, handler);
			break;
		}
	}

	/**
	 * 设置带回去的数据
	 */
	abstract void setBackResult(HttpResult result, Category category);

	/**
	 * 根据支付请求返回的订单状态进行处理
	 */
	void handleQueryResult(HttpResult result) {
		OrderResult orderResult = OrderResult.parse(result.getData());
		// A null parse leaves the screen unchanged. Status 0 starts polling, 1 and 2 show success,
		// 404 shows closed, and other values do nothing.
		if (null != orderResult) {
			orderSn = orderResult.getOrder_sn();
			int payStatus = orderResult.getStatus();
			switch (payStatus) {
			case 0:
				startPolling();
				break;
			case 1:
				showSuccess("支付成功");
				setBackResult(result, category);
				break;
			case 2:
				showSuccess("退款成功");
				setBackResult(result, category);
				break;
			case 404:
				showErrorMessage("订单已经关闭", "");
				break;
			}
		}

	}

	/**
	 * 启动轮寻查询订单的线程
	 */
	private void startPolling() {
		// Posted first so the waiting text shows during the 5-second wait before the first query.
		handler.sendEmptyMessage(20005);
		pollThread = new OrderPollThread(this);
		pollThread.start();
	}

	/**
	 * 显示提示信息和进度
	 */
	private void showProgress(String msg) {
		errorLayout.setVisibility(View.GONE);
		progressLayout.setVisibility(View.VISIBLE);
		noticeImage.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		noticeText.setText(msg);
	}

	private void showError(int imgRes, String msg) {
		errorLayout.setVisibility(View.VISIBLE);
		progressLayout.setVisibility(View.GONE);
		errorImage.setVisibility(View.VISIBLE);// 设置ImageView显示
		errorImage.setImageResource(imgRes);
		errorMsgText.setText(msg);
		// INVISIBLE rather than GONE keeps the code line's space in the layout.
		errorCodeText.setVisibility(View.INVISIBLE);
	}

	/**
	 * 显示错误提示信息
	 */
	private void showErrorMessage(String msg, String detail) {
		// Leaves the image and the code text's visibility as earlier calls set them.
		progressLayout.setVisibility(View.GONE);
		errorLayout.setVisibility(View.VISIBLE);

		errorMsgText.setText(msg);
		errorCodeText.setText(detail);
	}

	/**
	 * 设置错误返回结果并显示错误提示信息
	 */
	void finishWithError(String msg, int errorCode) {
		Intent it = new Intent();
		it.putExtra("state", 0);
		// The code is passed as a string, so 60004 becomes "60004".
		it.putExtra("errCode", errorCode + "");
		// Result codes depend on type and category: WeChat 6 for revoke and 7 otherwise, Alipay 1
		// and 2; the same codes mark success in setBackResult.
		switch (scanType) {
		case WECHAT:
			setResult(category == Category.revoke ? 6 : 7, it);
			break;
		case ALIPAY:
			setResult(category == Category.revoke ? 1 : 2, it);
			break;
		}
		showErrorMessage(msg, errorCode + "");
	}

	/**
	 * 设置Activity透明
	 */
	private void setMaskVisible(boolean visible) {
		// INVISIBLE keeps the layout's size; the window background is set transparent in both
		// cases.
		mainView.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
		getWindow().setBackgroundDrawableResource(resourceHelper.getColor("brisatix_upay_transparent"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != scanReceiver) {
			unregisterReceiver(scanReceiver);
		}
	}

	final void finishCancelled() {
		// Result 5 is the code this screen also uses for failures shown by handleMessage and for
		// cancelling the password dialog.
		setResult(5);
		this.finish();
	}
}
