/*
 * Adapts an array of ResolveInfo entries to rows drawn with the platform activity_list_item
 * layout. Each time a row is bound, the entry's icon and label are loaded from the package
 * manager.
 */
package pl.brilemex.client.widget;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of app icon and label for the share chooser. Items are ResolveInfo objects; the first one
 * is this app's own directory screen, used to save the file on the device.
 */
public class ShareAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * Typed as Object[] but read back as ResolveInfo, so every element must be one, or getItem
	 * throws ClassCastException.
	 */
	private final Object[] items;
	private final PackageManager packageManager;

	/**
	 * The path of the shared file is not needed to draw the rows; the dialog reads it from its own
	 * arguments when a row is chosen.
	 */
	public ShareAdapter(Context context, Object[] items, String path) {
		this.context = context;
		this.items = items;
		this.packageManager = context.getPackageManager();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// activity_list_item supplies the android.R.id.icon and text1 views looked up below.
			convertView = LayoutInflater.from(context).inflate(android.R.layout.activity_list_item, parent, false);
		}

		ResolveInfo info = getItem(position);
		ImageView icon = (ImageView) convertView.findViewById(android.R.id.icon);
		TextView label = (TextView) convertView.findViewById(android.R.id.text1);
		// Icons and labels are loaded on every bind, not cached.
		icon.setImageDrawable(info.loadIcon(packageManager));
		label.setText(info.loadLabel(packageManager));

		return convertView;
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public ResolveInfo getItem(int position) {
		return (ResolveInfo) items[position];
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions in the array.
		return position;
	}
}
