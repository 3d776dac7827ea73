/*
 * Base activity that, when created, builds a resource lookup for the host app's package and
 * records whether the screen is of pad size, for its subclasses to read.
 */
package cn.brisatix.upay;

import android.app.Activity;
import android.os.Bundle;

import cn.brisatix.upay.util.DeviceUtil;
import cn.brisatix.upay.util.ResourceHelper;

/**
 * Base of the payment screens: the resource lookup and the screen kind are ready once onCreate
 * has run.
 */
public class UpayBaseActivity extends Activity {

	/**
	 * Both fields stay null and false until onCreate runs, so a subclass reads them only after
	 * calling super.onCreate.
	 */
	protected ResourceHelper resourceHelper;
	protected boolean isPad;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resourceHelper = new ResourceHelper(getPackageName());
		isPad = DeviceUtil.isPad(this);
	}
}
