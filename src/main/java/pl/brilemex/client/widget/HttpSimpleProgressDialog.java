/*
 * Plain progress dialog with no task and no cancel button. It keeps a partial wake lock from show
 * until dismiss, so the CPU stays awake during the work.
 */
package pl.brilemex.client.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.PowerManager;

public class HttpSimpleProgressDialog extends ProgressDialog {
	private final Context context;
	private PowerManager.WakeLock mWakeLock;
	
	public HttpSimpleProgressDialog(Context context) {
		super(context);
		this.context = context;
	}

	public void setup(String message) {
		this.setMessage(message);
		this.setIndeterminate(true);
		// Neither the back key nor an outside touch closes it, so the caller must call dismiss to
		// close it and release the lock.
		this.setCancelable(false);
		this.setCanceledOnTouchOutside(false);
	}
	
	@Override
	public void show() {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        mWakeLock.acquire();
        super.show();
	}
	
	@Override
	public void dismiss() {
		// The lock is null only when the dialog has never been shown.
		if (mWakeLock != null) {
			mWakeLock.release();
		}
		super.dismiss();
	}

}
