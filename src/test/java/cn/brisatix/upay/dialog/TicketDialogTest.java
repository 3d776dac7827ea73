/*
 * Robolectric test that builds a ticket dialog from a signature bitmap and a map of fields and
 * shows it. It checks that each field and the signature appear in their views, and that the
 * no-print button reports a positive click.
 */
package cn.brisatix.upay.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import cn.brisatix.upay.R;

@RunWith(RobolectricTestRunner.class)
public class TicketDialogTest {

	@Test
	public void showsTheTicketAndReportsOk() {
		// setup() takes the activity through its start, giving a live window for the dialog to
		// attach to.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Map<String, String> map = new HashMap<>();
		map.put(TicketDialog.MERCHANT_NO, "M-100");
		map.put(TicketDialog.DEVICE_NO, "D-7");
		map.put(TicketDialog.AGENCY, "Agency");
		map.put(TicketDialog.CARD_BANK, "Bank");
		map.put(TicketDialog.ORDER_TYPE, "Sale");
		map.put(TicketDialog.VOUCHER_NO, "V-42");
		map.put(TicketDialog.TIME, "2026-12-15 10:00:00");
		map.put(TicketDialog.AUTH_NO, "A-1");
		map.put(TicketDialog.BATCH_NO, "B-2");
		map.put(TicketDialog.AMOUNT, "12.00");
		Bitmap signature = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		TicketDialog dialog = new TicketDialog(activity, signature, map);
		// Counters for onPosClick and onNegClick, held in an array so that the anonymous callback
		// can change them.
		final int[] clicks = new int[2];
		dialog.setCallback(new BaseDialog.DialogCallback() {
			@Override
			public void onPosClick() {
				clicks[0]++;
			}

			@Override
			public void onNegClick() {
				clicks[1]++;
			}
		});
		// The dialog's views exist only once it has been shown, so all lookups come after show.
		dialog.show();

		// ids and values pair up by index; VOUCHER_NO's value is expected in tv_order_no.
		int[] ids = { R.id.tv_merchant_no, R.id.tv_device_no, R.id.tv_agency, R.id.tv_card_bank, R.id.tv_order_type, R.id.tv_order_no, R.id.tv_time,
				R.id.tv_auth_no, R.id.tv_batch_no, R.id.tv_amount };
		String[] values = { "M-100", "D-7", "Agency", "Bank", "Sale", "V-42", "2026-12-15 10:00:00", "A-1", "B-2", "12.00" };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(values[i], ((TextView) dialog.findViewById(ids[i])).getText().toString());
		}
		// assertSame checks that the dialog shows the very Bitmap passed in, not a copy.
		assertSame(signature, ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.img_signature)).getDrawable()).getBitmap());
		Button ok = dialog.findViewById(R.id.dialog_btn_no_print);
		assertEquals("确定", ok.getText().toString());
		ok.performClick();
		// One positive click and no negative one: the no-print button reports through onPosClick.
		assertEquals(1, clicks[0]);
		assertEquals(0, clicks[1]);
	}
}
