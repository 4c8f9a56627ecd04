/*
 * Adapter for a folder listing: turns Metadata entries into rows for directories and files.
 * Directories show only a folder icon; a click loads their contents through MetadataAsyncTask, and
 * a long click opens directory actions. A file row shows either transfer progress while dirty or
 * details and a thumbnail. Stored transfer values in PreferencesManager are removed when progress
 * reports -2 or -3. Any entry with a null or zero id ignores clicks and long clicks.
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
import pl.brilemex.client.fragments.FilesFragment;
import pl.brilemex.client.model.Metadata;
import pl.brilemex.client.os.MetadataAsyncTask;
import pl.brilemex.client.os.ThumbAsyncTask;
import pl.brilemex.client.util.PreferencesManager;
import pl.brilemex.client.util.Utils;

public class FilesArrayAdapter extends BaseAdapter {
	
	private final FilesFragment fragment;
	private final List<Metadata> values;
	private final int layoutResourceId;
	private boolean isTouched = false;
	/**
	 * Built from the fragment's activity in the constructor, so the fragment must be attached when
	 * the adapter is created.
	 */
	private final PreferencesManager preferencesManager;
	
	public FilesArrayAdapter(FilesFragment fragment, int layoutResourceId, List<Metadata> values) {
		this.fragment = fragment;
		this.layoutResourceId = layoutResourceId;
		this.values = values;
		this.preferencesManager = new PreferencesManager(fragment.getActivity());
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Metadata entry = getItem(position);
		// An uploading entry is dirty; otherwise the flag set by the fragment's updater for a
		// stored transfer value is kept. getExtraInfo must not return null.
		entry.dirty = entry.dirty || entry.getExtraInfo().equals("uploading");
		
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

		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Entries without a non-zero id do nothing on click. A directory is listed again
				// using the fragment's current sort method, and a file opens only when no transfer
				// is marked.
				if (entry.getId() != null && entry.getId() != 0) {
					if (entry.isDir()) {
						MetadataAsyncTask metadataAsyncTask = new MetadataAsyncTask(fragment, fragment.getResources());
						metadataAsyncTask.doExecute(entry.getPath(), fragment.getSortMethod());
					} else {
						if (!entry.dirty) {
							((MainActivity) fragment.getActivity()).openFile(entry.getPath(), null);
						}
					}
				}
        	}
    	});
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				// The same id and dirty checks apply here. Returning true keeps the plain click
				// from also firing after a long press.
				if (!entry.dirty && entry.getId() != null && entry.getId() != 0) {
					if (entry.isDir()) {
						fragment.showDirectoryActions(entry.getPath());
					} else {
						fragment.showFileActions(entry.getPath());
					}
				}
				return true;
        	}
    	});
		
		viewHolder.fileName.setText(entry.getName());
		
		// A directory never shows progress, details or the action button, whatever its dirty flag
		// says.
		if (entry.isDir()) {
			Picasso.with(fragment.getActivity()).load(R.drawable.file_extension_folder).into(viewHolder.fileIcon);
			viewHolder.action.setVisibility(View.GONE);
			viewHolder.fileInfo.setVisibility(View.GONE);
			viewHolder.downloadProgressBar.setVisibility(View.GONE);
		} else {
			// Progress -2 clears dirty and drops the stored value, so the row shows the normal
			// file view. Progress -3 only drops the stored value, and the entry stays dirty.
			if (entry.dirty && entry.downloadProgress == -2) {
				entry.dirty = false;
				preferencesManager.removeDownloadValue(entry.getPath());
			} else if (entry.dirty && entry.downloadProgress == -3) {
				preferencesManager.removeDownloadValue(entry.getPath());
			}
			
			if (entry.dirty) {
				viewHolder.downloadProgressBar.setVisibility(View.VISIBLE);
				viewHolder.fileInfo.setVisibility(View.GONE);
				viewHolder.action.setVisibility(View.INVISIBLE);
				// A value of 0 gives a spinning bar; any other value is shown as a percentage out
				// of 100, with fractions cut off.
				if (entry.downloadProgress == 0) {
					viewHolder.downloadProgressBar.setIndeterminate(true);
				} else {
					viewHolder.downloadProgressBar.setIndeterminate(false);
					viewHolder.downloadProgressBar.setMax(100);
					viewHolder.downloadProgressBar.setProgress((int) entry.downloadProgress);
				}
				Picasso.with(fragment.getActivity())
					.load(Utils.getFileTypeDrawable(entry.getName()))
					.into(viewHolder.fileIcon);
			} else {
				viewHolder.downloadProgressBar.setVisibility(View.GONE);
				viewHolder.action.setVisibility(View.VISIBLE);
				// The action button asks for the short set of file actions, while a long press on
				// the row asks for the full set.
				viewHolder.action.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						fragment.showFileShortActions(entry.getPath());
		        	}
		    	});
				
				// Details appear only for entries with a non-zero id, and getMtime must hold text
				// that parses as a double.
				if (entry.getId() != null && entry.getId() != 0) {
					viewHolder.fileInfo.setVisibility(View.VISIBLE);
					viewHolder.fileInfo.setText(Utils.getFileInfo(entry.getSize(), entry.getClientMtime(), Double.parseDouble(entry.getMtime())));
				} else {
					viewHolder.fileInfo.setVisibility(View.GONE);
				}
				
				if  (entry.getThumb() != null) {
					Picasso.with(fragment.getActivity()).load(new File(entry.getThumb())).into(viewHolder.fileIcon);
				} else {
					// The icon for the file type is shown at once as a placeholder, then
					// ThumbAsyncTask is started to look for a thumbnail for this row.
					Picasso.with(fragment.getActivity())
						.load(Utils.getFileTypeDrawable(entry.getName()))
						.into(viewHolder.fileIcon);
					
					ThumbAsyncTask thumbAsyncTask = new ThumbAsyncTask(fragment.getActivity(), viewHolder.fileIcon, this);
					thumbAsyncTask.execute(entry);
				}
			}
		}
		
		return convertView;
	}
	
	public List<Metadata> getObjects() {
		return values;
	}
	
	public boolean isTouched() {
		return isTouched;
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
