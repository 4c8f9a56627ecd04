/*
 * Binds each Metadata entry to a square cell. A stored thumb path is loaded from disk through
 * Picasso. Otherwise the file-type icon is shown and a ThumbAsyncTask is started with the cell and
 * this adapter.
 */
package pl.brilemex.client.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import pl.brilemex.client.model.Metadata;
import pl.brilemex.client.os.ThumbAsyncTask;
import pl.brilemex.client.util.Utils;

/**
 * Grid of square picture thumbnails. The adapter wraps the given list, so the caller changes that
 * list and then calls notifyDataSetChanged.
 */
public class ImageAdapter extends BaseAdapter {

	private final Context context;
	private final List<Metadata> values;

	public ImageAdapter(Context context, List<Metadata> values) {
		this.context = context;
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		// A recycled cell is reused as it is; only a new one needs the square view and the crop
		// scale.
		if (convertView == null) {
			imageView = new SquareImageView(context);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} else {
			imageView = (ImageView) convertView;
		}

		Metadata entry = getItem(position);
		if (entry.getThumb() != null) {
			// getThumb holds a local file path, and fit sizes the decoded image to the cell.
			Picasso.with(context).load(new File(entry.getThumb())).fit().centerCrop().into(imageView);
		} else {
			// The type icon covers a recycled cell until the thumbnail task fills it in.
			Picasso.with(context).load(Utils.getFileTypeDrawable(entry.getName())).into(imageView);
			// A new task starts on every bind of an entry without a thumb, so scrolling back over
			// such a row starts another task.
			ThumbAsyncTask thumbAsyncTask = new ThumbAsyncTask(context, imageView, this);
			thumbAsyncTask.execute(entry);
		}

		return imageView;
	}

	@Override
	public int getCount() {
		return values.size();
	}

	@Override
	public Metadata getItem(int position) {
		return values.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when the list order changes.
		return position;
	}

	/**
	 * Takes its height from its width, so every grid cell is square.
	 */
	private static class SquareImageView extends ImageView {

		SquareImageView(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Passing the width spec as the height spec makes the column width decide both sides.
			super.onMeasure(widthMeasureSpec, widthMeasureSpec);
		}
	}
}
