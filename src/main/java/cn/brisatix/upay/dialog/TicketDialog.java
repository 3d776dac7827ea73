/*
 * Shows a receipt-style dialog filled from a string map keyed by this class's constants, plus an
 * optional signature bitmap. The constructor only stores its inputs and builds a ResourceHelper.
 * Views are found by resource name in onCreate through bindViews, so the layout must define every
 * id used there or a view comes back null. Button taps report to the inherited callback, and the
 * print button is hidden, which leaves the relabeled OK button as the one a user sees.
 */
package cn.brisatix.upay.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;

import cn.brisatix.upay.util.DeviceUtil;
import cn.brisatix.upay.util.ResourceHelper;

public class TicketDialog extends BaseDialog implements View.OnClickListener {

	private Context context;
	private Map<String, String> params;
	private Bitmap signature;
	private ResourceHelper resHelper;
	/**
	 * Keys read from params in bindViews; note that VOUCHER_NO fills the order-number view.
	 */
	public static final String MERCHANT_NO = "merchant_no";
	public static final String DEVICE_NO = "device_no";
	public static final String AGENCY = "agency";
	public static final String VOUCHER_NO = "voucher_no";
	public static final String CARD_BANK = "card_bank";
	public static final String ORDER_TYPE = "order_type";
	public static final String TIME = "time";
	public static final String AUTH_NO = "auth_no";
	public static final String BATCH_NO = "batch_no";
	public static final String SEARCH_NO = "search_no";
	public static final String AMOUNT = "amount";
	public static final String ACCOUNT = "account";

	public TicketDialog(Context context, Bitmap sign, Map<String, String> params) {
		super(context);
		this.signature = sign;
		this.context = context;
		this.params = params;
		// Built from the host package name; every layout, id, string and color below is looked up
		// by name through it.
		resHelper = new ResourceHelper(context.getPackageName());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Touches outside the window don't dismiss the receipt.
		setCanceledOnTouchOutside(false);
		// Must run before setContentView, or Android throws when the window feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = LayoutInflater.from(context).inflate(resHelper.getLayout("upay_dialog_ticket"), null);
		bindViews(view);
		setContentView(view);
		// Tablets get a fixed 550 by 660 dp window converted to pixels; phones fill the whole
		// screen.
		if(DeviceUtil.isPad(context)) {
			int width = DeviceUtil.dpToPx(550, context);
			int height = DeviceUtil.dpToPx(660, context);
			getWindow().setLayout(width, height);
		} else {
			getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
		// Replaces the default dialog window background with the transparent color resource.
		getWindow().setBackgroundDrawableResource(resHelper.getColor("brisatix_upay_transparent"));
		
	}

	private void bindViews(View view) {
		TextView tvMerchantNo = view.findViewById(resHelper.getId("tv_merchant_no"));
		TextView tvDeviceNo = view.findViewById(resHelper.getId("tv_device_no"));
		TextView tvAgency = view.findViewById(resHelper.getId("tv_agency"));
		TextView tvCardBank = view.findViewById(resHelper.getId("tv_card_bank"));
		TextView tvOrderType = view.findViewById(resHelper.getId("tv_order_type"));
		TextView tvOrderNo = view.findViewById(resHelper.getId("tv_order_no"));
		TextView tvTime = view.findViewById(resHelper.getId("tv_time"));
		TextView tvAuthNo = view.findViewById(resHelper.getId("tv_auth_no"));
		TextView tvBatchNo = view.findViewById(resHelper.getId("tv_batch_no"));
		TextView tvAmount = view.findViewById(resHelper.getId("tv_amount"));
		ImageView imgSign = view.findViewById(resHelper.getId("img_signature"));
		// The button with the no-print id serves as the OK button and gets its label from a string
		// resource.
		Button btnOK = view.findViewById(resHelper.getId("dialog_btn_no_print"));
		btnOK.setText(resHelper.getString("brisatix_upay_text_ok"));
		btnOK.setOnClickListener(this);
		Button btnPrint = view.findViewById(resHelper.getId("dialog_btn_print"));
		btnPrint.setOnClickListener(this);
		// Still given a listener, but hidden, so users can't tap it.
		btnPrint.setVisibility(View.GONE);
		// Any missing key yields null, which TextView shows as empty.
		tvMerchantNo.setText(params.get(MERCHANT_NO));
		tvDeviceNo.setText(params.get(DEVICE_NO));
		tvAgency.setText(params.get(AGENCY));
		tvCardBank.setText(params.get(CARD_BANK));
		tvOrderNo.setText(params.get(VOUCHER_NO));
		tvOrderType.setText(params.get(ORDER_TYPE));
		tvTime.setText(params.get(TIME));
		tvBatchNo.setText(params.get(BATCH_NO));
		tvAuthNo.setText(params.get(AUTH_NO));
		tvAmount.setText(params.get(AMOUNT));
		// Without a signature the ImageView keeps whatever the layout gives it.
		if (null != signature)
			imgSign.setImageBitmap(signature);

	}
	
	@Override
	public void onClick(View v) {
		// Ids are resolved at runtime by name rather than being compile-time constants, so they
		// are compared with if/else instead of a switch.
		int id = v.getId();
		if (id == resHelper.getId("dialog_btn_no_print")) {
			// The OK path only notifies the callback and doesn't dismiss, so closing is left to
			// the callback; the print path dismisses after notifying.
			if (null != callback) {
				callback.onPosClick();
			}
		} else if (id == resHelper.getId("dialog_btn_print")) {
			if (null != callback) {
				callback.onNegClick();
			}
			dismiss();
		}

	}

}
