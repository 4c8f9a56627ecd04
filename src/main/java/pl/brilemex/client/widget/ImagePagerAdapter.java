/*
 * Builds one fit-centred ImageView per pager page from the shared Metadata list. A stored thumb
 * path loads from disk; otherwise a ThumbAsyncTask fills the view. Views are not recycled: each
 * page's view is added on instantiate and removed on destroy.
 */
package pl.brilemex.client.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import pl.brilemex.client.model.Metadata;
import pl.brilemex.client.os.ThumbAsyncTask;

/**
 * One full-screen picture per page. The adapter wraps the given list, which the caller fills and
 * then reports with notifyDataSetChanged.
 */
public class ImagePagerAdapter extends PagerAdapter {

	private final Context context;
	private final List<Metadata> images;

	public ImagePagerAdapter(Context context, List<Metadata> images) {
		this.context = context;
		this.images = images;
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A new view is made for every page, since the pager hands no view back for reuse.
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

		Metadata entry = images.get(position);
		if (entry.getThumb() != null) {
			Picasso.with(context).load(new File(entry.getThumb())).into(imageView);
		} else {
			// No list adapter to notify here; the task loads the image straight into the view.
			ThumbAsyncTask thumbAsyncTask = new ThumbAsyncTask(context, imageView, null);
			thumbAsyncTask.execute(entry);
		}

		// The returned object is the view itself, which is why isViewFromObject can compare
		// identity.
		container.addView(imageView);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// object is the ImageView that instantiateItem returned.
		container.removeView((View) object);
	}

	/**
	 * Pages can be inserted before the current one, so every page is rebuilt after a data change.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
