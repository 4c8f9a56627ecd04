/*
 * Progress dialog tied to a BaseAsyncTask. It holds a partial wake lock while shown so the CPU
 * keeps running with the screen off. setup sets the message, an indeterminate horizontal bar and a
 * Cancel button that cancels the task.
 */
package pl.brilemex.client.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.PowerManager;

import pl.brilemex.client.R;
import pl.brilemex.client.os.BaseAsyncTask;

public class HttpProgressDialog extends ProgressDialog {
	
	private final BaseAsyncTask task;
	private final Context context;
	private PowerManager.WakeLock mWakeLock;
	
	public HttpProgressDialog(Context context, BaseAsyncTask task) {
		super(context);
		this.context = context;
		this.task = task;
	}

	public void setup(String message) {
		this.setMessage(message);
		this.setIndeterminate(true);
		this.setProgressStyle(STYLE_HORIZONTAL);
		// Back key and outside touches do not close it; only the Cancel button or code can end it.
		this.setCancelable(false);
		this.setCanceledOnTouchOutside(false);
		this.setButton(ProgressDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	// Passing true allows the task's running thread to be interrupted. The dialog
		    	// button then closes the dialog, and that goes through dismiss, which releases the
		    	// wake lock.
		    	task.cancel(true);
		    }
		});
	}
	
	@Override
	public void show() {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A fresh lock tagged with the class name is created on each show.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        mWakeLock.acquire();
        super.show();
	}
	
	@Override
	public void dismiss() {
		// The null check covers dismiss being called before any show.
		if (mWakeLock != null) {
			mWakeLock.release();
		}
		super.dismiss();
	}
}
