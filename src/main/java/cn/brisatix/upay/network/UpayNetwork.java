/*
 * Sends form-encoded POST requests to the payment server and turns each JSON answer into an
 * HttpResult. Pay and query calls block the calling thread and give null on any network or parse
 * failure, so they belong off the main thread. Refunds run on their own thread and report through
 * a Handler message. All calls share request, which builds the body, posts it to serverUrl plus a
 * path and parses the reply.
 */
package cn.brisatix.upay.network;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import cn.brisatix.upay.bean.HttpResult;

/**
 * Requests to the payment server: form posts over HTTP, answered by JSON that HttpResult reads.
 * Code 10000 is success. The server's address is set by the merchant app with setServerUrl.
 */
public class UpayNetwork {
	private static final String TAG = "UpayNetwork";
	/**
	 * Read afresh by each request, so a new value from setServerUrl applies to the next call.
	 */
	private static String serverUrl = "http://127.0.0.1:8700";

	public static void setServerUrl(String url) {
		serverUrl = url;
	}

	/**
	 * Pays by the buyer's WeChat payment code. Runs on the calling thread; null when the server
	 * cannot be reached.
	 */
	public static HttpResult weChatPay(String storeId, String appid, String appkey, long amount, String authCode, String subject, String linkOrderId) {
		return post("/wechat/pay", "store_id", storeId, "appid", appid, "appkey", appkey, "total_fee", String.valueOf(amount), "auth_code", authCode,
				"subject", subject, "link_order_id", linkOrderId);
	}

	/**
	 * Pays by the buyer's Alipay payment code, as weChatPay does.
	 */
	public static HttpResult alipay(String storeId, String appid, String appkey, long amount, String authCode, String subject, String linkOrderId) {
		return post("/alipay/pay", "store_id", storeId, "appid", appid, "appkey", appkey, "total_fee", String.valueOf(amount), "auth_code", authCode,
				"subject", subject, "link_order_id", linkOrderId);
	}

	/**
	 * Looks up one order by its serial number; it blocks and gives null on failure, as the pay
	 * calls do.
	 */
	public static HttpResult queryOrder(String storeId, String appid, String appkey, String orderSn) {
		return post("/order/query", "store_id", storeId, "appid", appid, "appkey", appkey, "order_sn", orderSn);
	}

	/**
	 * Refunds a WeChat order off the calling thread; the handler gets what 200 with the
	 * HttpResult, or what 400 with the failure's text.
	 */
	public static void weChatRevoke(Context context, String storeId, String appid, String appkey, String orderSn, long amount, Handler handler) {
		new RevokeThread(handler, "/wechat/revoke", "store_id", storeId, "appid", appid, "appkey", appkey, "order_sn", orderSn,
				"refund_fee", String.valueOf(amount)).start();
	}

	/**
	 * Refunds an Alipay order, as weChatRevoke does, without the amount.
	 */
	public static void alipayRevoke(Context context, String storeId, String appid, String appkey, String orderSn, Handler handler) {
		new RevokeThread(handler, "/alipay/revoke", "store_id", storeId, "appid", appid, "appkey", appkey, "order_sn", orderSn).start();
	}

	/**
	 * Turns IOException and JSONException into a log line and null; a returned HttpResult may
	 * still carry a failure code, so callers check getCode.
	 */
	private static HttpResult post(String path, String... params) {
		try {
			return request(path, params);
		} catch (IOException | JSONException e) {
			Log.e(TAG, path + " failed", e);
			return null;
		}
	}

	static HttpResult request(String path, String... params) throws IOException, JSONException {
		StringBuilder body = new StringBuilder();
		// params alternate name and value; a pair with a null value is skipped and an odd last
		// name is ignored, e.g. ("a","1","b",null,"c","x y") gives a=1&c=x+y. Only values are
		// URL-encoded, so names must already be form-safe.
		for (int i = 0; i + 1 < params.length; i += 2) {
			if (params[i + 1] == null)
				continue;
			if (body.length() > 0)
				body.append('&');
			body.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		// openConnection does not connect yet; the settings below must be made before the output
		// stream is asked for.
		HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + path).openConnection();
		try {
			// Ten seconds to connect and thirty for each read; a timeout surfaces as an
			// IOException.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// getInputStream throws an IOException for an HTTP error status, so only a successful
			// reply's body is parsed.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read gives -1 at the end of the stream, which ends the loop.
			for (int n; (n = in.read(buffer)) > 0;)
				text.write(buffer, 0, n);
			in.close();
			// Decoded as UTF-8 only after all bytes arrive, so a character split across two reads
			// stays whole.
			return HttpResult.parse(text.toString("UTF-8"));
		} finally {
			// Runs on success and failure alike and releases the connection.
			connection.disconnect();
		}
	}

	private static class RevokeThread extends Thread {
		private final Handler handler;
		private final String path;
		private final String[] params;

		RevokeThread(Handler handler, String path, String... params) {
			this.handler = handler;
			this.path = path;
			this.params = params;
		}

		@Override
		public void run() {
			try {
				// request never returns null, so a message with what 200 always carries an
				// HttpResult; the handler's looper thread receives it.
				handler.obtainMessage(200, request(path, params)).sendToTarget();
			} catch (IOException | JSONException e) {
				Log.e(TAG, path + " failed", e);
				handler.obtainMessage(400, e.toString()).sendToTarget();
			}
		}
	}
}
