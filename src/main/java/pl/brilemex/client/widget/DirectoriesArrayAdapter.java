/*
 * Shows a list of directory names as simple rows, each with one text view filled from the string
 * at that position.
 */
package pl.brilemex.client.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import pl.brilemex.client.R;

public class DirectoriesArrayAdapter extends ArrayAdapter<String> {

	private final Context context;
	/**
	 * The same list is handed to ArrayAdapter, and getView reads from it directly by position.
	 */
	private final List<String> values;
	private final int layoutResourceId;

	public DirectoriesArrayAdapter(Context context, int layoutResourceId, List<String> values) {
		super(context, layoutResourceId, values);
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		String entry = values.get(position);
		
		FileRowViewHolder viewHolder;
		// Only a freshly inflated row gets a new holder; a recycled row already carries its holder
		// in the tag, which the next step reads in both cases.
		if (rowView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			rowView = inflater.inflate(layoutResourceId, null);
			viewHolder = new FileRowViewHolder();
			viewHolder.fileName = (TextView) rowView.findViewById(R.id.filename);
			rowView.setTag(viewHolder);
		}
		
		viewHolder = (FileRowViewHolder) rowView.getTag();
		viewHolder.fileName.setText(entry);
		
		return rowView;
	}
	
    static class FileRowViewHolder {
    	TextView fileName;
    }
}
