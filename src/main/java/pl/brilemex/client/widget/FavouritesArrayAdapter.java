/*
 * Turns favourite Metadata entries into rows with an icon, name, info line, action button and
 * progress bar. A dirty entry shows its transfer progress; any other entry shows details and a
 * thumbnail. A click opens the file through MainActivity, while a long click or the action button
 * asks the fragment for file actions; clicks and long clicks are ignored while the entry is dirty.
 * Unknown thumbnails are fetched by ThumbAsyncTask, which is given the row's icon and this
 * adapter.
 */
package pl.brilemex.client.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import pl.brilemex.client.MainActivity;
import pl.brilemex.client.R;
import pl.brilemex.client.fragments.FavouritesFragment;
import pl.brilemex.client.model.Metadata;
import pl.brilemex.client.os.ThumbAsyncTask;
import pl.brilemex.client.util.Utils;

public class FavouritesArrayAdapter extends BaseAdapter {
	
	private final FavouritesFragment fragment;
	/**
	 * Exposed through getObjects, so changes to this list appear in the rows that getView produces
	 * afterwards.
	 */
	private final List<Metadata> values;
	private final int layoutResourceId;
	
	public FavouritesArrayAdapter(FavouritesFragment fragment, int layoutResourceId, List<Metadata> values) {
		this.fragment = fragment;
		this.layoutResourceId = layoutResourceId;
		this.values = values;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Metadata entry = getItem(position);
		
		FileRowViewHolder viewHolder;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(fragment.getActivity());
			convertView = inflater.inflate(layoutResourceId, null);
			viewHolder = new FileRowViewHolder();
			viewHolder.fileIcon = (ImageView) convertView.findViewById(R.id.fileicon);
			viewHolder.fileName = (TextView) convertView.findViewById(R.id.filename);
			viewHolder.fileInfo = (TextView) convertView.findViewById(R.id.fileinfo);
			viewHolder.action = (ImageButton) convertView.findViewById(R.id.action);
			viewHolder.downloadProgressBar = (ProgressBar) convertView.findViewById(R.id.downloadProgressBar);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (FileRowViewHolder) convertView.getTag();
		}

		// Listeners are set again on every call because a recycled row may have belonged to
		// another entry. Each listener captures the current entry and reads its dirty flag when
		// the click happens, not when the row is built.
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!entry.dirty) {
					((MainActivity) fragment.getActivity()).openFile(entry.getPath(), null);
				}
        	}
    	});
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				if (!entry.dirty) {
					fragment.showFileActions(entry.getPath());
				}
				// Returning true consumes the long press, so the plain click listener does not
				// also fire.
				return true;
        	}
    	});
		
		viewHolder.fileName.setText(entry.getName());
		
		// A negative progress ends the transfer state for good, for example -1 clears dirty, so
		// the row falls through to the normal file view below.
		if (entry.dirty && entry.downloadProgress < 0) {
			entry.dirty = false;
		}
		if (entry.dirty) {
			viewHolder.downloadProgressBar.setVisibility(View.VISIBLE);
			viewHolder.fileInfo.setVisibility(View.GONE);
			viewHolder.action.setVisibility(View.INVISIBLE);
			// A value of 0 means the transfer has started but no percentage is known yet, so the
			// bar spins. Any other value is a percentage cut to an int, for example 42.7 becomes
			// 42.
			if (entry.downloadProgress == 0) {
				viewHolder.downloadProgressBar.setIndeterminate(true);
			} else {
				viewHolder.downloadProgressBar.setIndeterminate(false);
				viewHolder.downloadProgressBar.setMax(100);
				viewHolder.downloadProgressBar.setProgress((int) entry.downloadProgress);
			}
			// While a transfer runs, a generic icon for the file type stands in for the thumbnail.
			Picasso.with(fragment.getActivity())
				.load(Utils.getFileTypeDrawable(entry.getName()))
				.into(viewHolder.fileIcon);
		} else {
			viewHolder.downloadProgressBar.setVisibility(View.GONE);
			viewHolder.action.setVisibility(View.VISIBLE);
			viewHolder.action.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					fragment.showFileActions(entry.getPath());
	        	}
	    	});
			
			// Only entries with a non-zero id have server details to show, and getMtime must hold
			// text that parses as a double.
			if (entry.getId() != null && entry.getId() != 0) {
				viewHolder.fileInfo.setVisibility(View.VISIBLE);
				viewHolder.fileInfo.setText(Utils.getFileInfo(entry.getSize(), entry.getClientMtime(), Double.parseDouble(entry.getMtime())));
			} else {
				viewHolder.fileInfo.setVisibility(View.GONE);
			}
			
			if  (entry.getThumb() != null) {
				Picasso.with(fragment.getActivity()).load(new File(entry.getThumb())).into(viewHolder.fileIcon);
			} else {
				// With no thumbnail path known, the task loads one in the background into this
				// row's icon.
				ThumbAsyncTask thumbAsyncTask = new ThumbAsyncTask(fragment.getActivity(), viewHolder.fileIcon, this);
				thumbAsyncTask.execute(entry);
			}
		}
		
		return convertView;
	}
	
	public List<Metadata> getObjects() {
		return values;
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
		// The position serves as the id, so ids are not stable across changes to the list.
		return position;
	}

	static class FileRowViewHolder {
		ImageView fileIcon;
		TextView fileName;
		TextView fileInfo;
		ImageButton action;
		ProgressBar downloadProgressBar;
	}
}
