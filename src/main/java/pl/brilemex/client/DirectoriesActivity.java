/*
 * Lets the user walk the device's folders, starting at the root of external storage, and pick one.
 * changeDirectory is the only step that moves between folders. It sets selectedDir, refills the
 * shared filenames list with the names of visible subfolders, and redraws the list, the path label
 * and the up button. The confirm click reads selectedDir, which the first changeDirectory call in
 * onCreate has already set.
 */
package pl.brilemex.client;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import pl.brilemex.client.widget.DirectoriesArrayAdapter;

/**
 * Folder picker on the device's storage. It returns the chosen folder as "selected_dir" and the
 * remote file it was opened for ("path" extra) as "request_path".
 */
public class DirectoriesActivity extends BaseActivity {

	private TextView txtvSelectedFolder;
	private ImageButton butNavUp;
	private ArrayList<String> filenames = new ArrayList<String>();
	private DirectoriesArrayAdapter listDirectoriesAdapter;
	private File selectedDir;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so the value is already false while the base class's onCreate
		// runs.
		isAutologin = false;
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		setContentView(R.layout.activity_directories);

		Button butConfirm = (Button) findViewById(R.id.butConfirm);
		Button butCancel = (Button) findViewById(R.id.butCancel);
		butNavUp = (ImageButton) findViewById(R.id.butNavUp);
		txtvSelectedFolder = (TextView) findViewById(R.id.txtvSelectedFolder);
		ListView listDirectories = (ListView) findViewById(R.id.directory_list);

		// The adapter wraps filenames itself. changeDirectory edits that list in place and then
		// notifies the adapter, so the list object must never be replaced.
		listDirectoriesAdapter = new DirectoriesArrayAdapter(this, R.layout.view_simple_file_row, filenames);
		listDirectories.setAdapter(listDirectoriesAdapter);

		butConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent resultData = new Intent();
				resultData.putExtra("selected_dir", selectedDir.getAbsolutePath());
				resultData.putExtra("request_path", getIntent().getStringExtra("path"));
				setResult(RESULT_OK, resultData);
				finish();
			}
		});

		butCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		butNavUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The up button is shown only when a readable parent exists, so getParentFile is
				// not null whenever a click can reach this handler.
				changeDirectory(selectedDir.getParentFile());
			}
		});

		listDirectories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// position indexes the sorted names, so it matches the row that was drawn.
				changeDirectory(new File(selectedDir, filenames.get(position)));
			}
		});

		changeDirectory(Environment.getExternalStorageDirectory());
	}

	private void changeDirectory(File dir) {
		selectedDir = dir;
		filenames.clear();
		// listFiles gives null for a folder that can't be read, which leaves the list empty but
		// still opens that folder.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory() && !file.isHidden()) {
					filenames.add(file.getName());
				}
			}
		}
		// String order is case-sensitive: "Zeta" sorts before "alpha".
		Collections.sort(filenames);
		txtvSelectedFolder.setText(dir.getAbsolutePath());
		butNavUp.setVisibility(dir.getParentFile() != null && dir.getParentFile().canRead() ? View.VISIBLE : View.INVISIBLE);
		listDirectoriesAdapter.notifyDataSetChanged();
	}
}
