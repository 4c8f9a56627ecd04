/*
 * Lets the user browse the folders held in the Repository, starting at "/", and pick one. When
 * opened with ACTION_SEND, it uploads the shared file into the chosen folder: it saves placeholder
 * metadata, starts UploadService, broadcasts the start locally, stores an UploadModel and closes.
 * Otherwise the caller passes an "oldPath" extra and gets back the new path for that item under
 * RESULT_SELECTED_DIR. Each move runs DirectoryFilezookaAsyncTask, which sets the shared
 * selectedDir and oldMetadata fields in the background and then fills filesInDir and filenames in
 * the same order, so a list position maps straight to a folder.
 */
package pl.brilemex.client;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.brilemex.client.datasource.WebDataSource;
import pl.brilemex.client.datasource.Repository;
import pl.brilemex.client.model.Metadata;
import pl.brilemex.client.model.UploadModel;
import pl.brilemex.client.model.UserData;
import pl.brilemex.client.services.UploadService;
import pl.brilemex.client.util.Logger;
import pl.brilemex.client.util.PreferencesManager;
import pl.brilemex.client.util.Utils;
import pl.brilemex.client.widget.DirectoriesArrayAdapter;

public class DirectoriesFilezookaActivity extends BaseActivity {

	/**
	 * Extra keys for the result sent back in picker mode.
	 */
	public static final String RESULT_OLD_PATH = "request_old_path";
	public static final String RESULT_SELECTED_DIR = "selected_dir";

	private Button butConfirm;
	private Button butCancel;
	private ImageButton butNavUp;
	private TextView txtvSelectedFolder;
	private ArrayList<String> filenames;
	private ListView listDirectories;
	private DirectoriesArrayAdapter listDirectoriesAdapter;
	/**
	 * Folders inside selectedDir, index for index with filenames, replaced as a whole on each load
	 * that finds its folder.
	 */
	private Metadata[] filesInDir;
	/**
	 * Folder now shown, written on a background thread by the loader, and null until the first
	 * lookup succeeds.
	 */
	private Metadata selectedDir;

	/**
	 * Metadata of the item at oldPath, looked up once during the first load; its name is used when
	 * building the result.
	 */
	private Metadata oldMetadata;
	private String oldPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so that the onStart that follows skips the automatic login.
		isAutologin = false;
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		// Must come after super.onCreate, because the base class inflates this layout into its own
		// frame.
		setContentView(R.layout.activity_directories);

		butConfirm = (Button) findViewById(R.id.butConfirm);
		butCancel = (Button) findViewById(R.id.butCancel);
		butNavUp = (ImageButton) findViewById(R.id.butNavUp);
		txtvSelectedFolder = (TextView) findViewById(R.id.txtvSelectedFolder);
		listDirectories = (ListView) findViewById(R.id.directory_list);

		Intent intent = getIntent();
		String action = intent.getAction();

		if (action != null && action.equals(Intent.ACTION_SEND)) {

			UserData userData = getRepository().getUserData();

			// With no stored user, the shared stream is handed to LoginActivity with "isSend" set,
			// and this screen closes before any listener is set.
			if (userData == null) {

				Intent loginIntent = new Intent(this,LoginActivity.class);
				loginIntent.putExtra(Intent.EXTRA_STREAM,(Parcelable) intent.getParcelableExtra(Intent.EXTRA_STREAM));
				loginIntent.putExtra("isSend", true);
				startActivity(loginIntent);
				finish();
				return;
			}

			Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if (imageUri != null) {

				String filePath;
				// If the content Uri cannot be resolved to a file path, the Uri's encoded path is
				// used instead.
				try {
					filePath = Utils.getRealPathFromURI(this, imageUri);
				} catch (Exception e) {
					filePath = imageUri.getEncodedPath();
				}

				// Tutaj pobieramy adres do pliku i używamy go do czego
				// potrzebujemy !!!
				final String realFilePath = Utils.utfReverseEncode(filePath);

				Logger.log(this.getClass().getSimpleName(), realFilePath);

				butConfirm.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Nothing is uploaded until a folder has been loaded.
						if (selectedDir == null) {
							return;
						}

						File uploadedFile = new File(realFilePath);

						Metadata uploadedMetadata = new Metadata();
						// For example, folder "/docs" and file "a.jpg" give
						// "/docs/a.jpg", and folder "/" gives "/a.jpg".
						uploadedMetadata.setPath((selectedDir.getPath()
								.endsWith("/") ? selectedDir.getPath()
								: selectedDir.getPath()
										+ "/")
										+ uploadedFile.getName());
						// The item is saved at once and marked "uploading", before the service has
						// sent anything.
						uploadedMetadata.setExtraInfo("uploading");
						uploadedMetadata.setName(uploadedFile.getName());
						uploadedMetadata.setParentId(selectedDir.getId());

						getRepository().saveMetadata(
								uploadedMetadata, false);

						// Stored in preferences further down as the record of this upload.
						UploadModel uploadModel = new UploadModel(
								uploadedMetadata.getPath(),
								uploadedMetadata.getName(),
								uploadedMetadata.getParent(),
								uploadedMetadata.getParentId(),
								WebDataSource.DL_PREFIX + "/1/files"
										+ uploadedMetadata.getPath(),
								realFilePath, 0);
						uploadModel.setUploading(true);

						Intent intent = new Intent(DirectoriesFilezookaActivity.this,
								UploadService.class);

						intent.putExtra("metadata_path",
								uploadedMetadata.getPath());
						intent.putExtra("metadata_filename",
								uploadedMetadata.getName());
						intent.putExtra("metadata_parent_path",
								uploadedMetadata.getParent());
						intent.putExtra("metadata_parent_id",
								uploadedMetadata.getParentId());

						intent.putExtra(
								"upload_url",
								WebDataSource.DL_PREFIX + "/1/files"
										+ Utils.utfEncode(uploadedMetadata
												.getPath()));
						intent.putExtra("upload_file_path", realFilePath);

						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startService(intent);

						// broadcast do directory
						Intent uplIntent = new Intent(
								"upload_service");
						uplIntent.putExtra("message",
								UploadService.MESSAGE_UPLOAD_STARTED);
						uplIntent.putExtra("metadata_path",
								uploadedMetadata.getPath());
						uplIntent.putExtra("metadata_parent_path",
								uploadedMetadata.getParent());
						LocalBroadcastManager.getInstance(
								DirectoriesFilezookaActivity.this).sendBroadcast(
								uplIntent);

						PreferencesManager preferencesManager = new PreferencesManager(
								DirectoriesFilezookaActivity.this);
						preferencesManager.putUploadModel(uploadModel);

						DirectoriesFilezookaActivity.this.finish();

					}
				});
			}
		} else {
			// Picker mode expects the starting intent to carry extras with "oldPath"; getExtras()
			// is used without a null check.
			oldPath = intent.getExtras().getString("oldPath");

			butConfirm.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					returnSelectedFolder();
				}
			});
		}

		butCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel returns RESULT_CANCELED with no data in both modes.
				setResult(RESULT_CANCELED);
				finish();

			}
		});

		listDirectories.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position,
					long id) {
				// Ignores positions outside the last loaded list, including taps before any load
				// has finished.
				if (filesInDir == null || position < 0 || position >= filesInDir.length) {
					// Zabezpieczenie idiotów
					return;
				}
				changeDirectory(filesInDir[position].getPath());

			}
		});

		butNavUp.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Moves to the parent path of the folder shown; it does nothing before the first
				// load or when the folder has no parent.
				if (selectedDir != null) {
					String parent = selectedDir.getParent();
					if (parent != null) {
						changeDirectory(parent);
					}
				}
			}
		});

		filenames = new ArrayList<String>();
		listDirectoriesAdapter = new DirectoriesArrayAdapter(this,
				R.layout.view_simple_file_row, filenames);
		listDirectories.setAdapter(listDirectoriesAdapter);

		// Loads the root first. Until this load sets selectedDir, the confirm button does nothing
		// in share mode and returns no extras in picker mode.
		changeDirectory("/");
	}

	/**
	 * Without a loaded folder, RESULT_OK is still returned, but with no extras. Otherwise the new
	 * path is the folder path plus the old item's name: for example, "/docs" and "a.txt" give
	 * "/docs/a.txt", while "/" gives "/a.txt".
	 */
	private void returnSelectedFolder() {
		Intent resultData = new Intent();
		if (selectedDir != null) {
			resultData.putExtra(RESULT_SELECTED_DIR, (selectedDir.getPath().endsWith("/")
					? selectedDir.getPath() : selectedDir.getPath() + "/") + oldMetadata.getName());
			resultData.putExtra(RESULT_OLD_PATH, oldPath);
		}
		setResult(RESULT_OK, resultData);
		finish();
	}

	/**
	 * Each call starts a new task. On API 11 and later these tasks can run at the same time, so
	 * whichever finishes last decides what is shown.
	 */
	private void changeDirectory(String dir) {
		DirectoryFilezookaAsyncTask directoryAsyncTask = new DirectoryFilezookaAsyncTask(
				getRepository());
		directoryAsyncTask.doExecute(dir);
	}

	/**
	 * Nothing changes before a folder is loaded. The up button shows only when the folder has a
	 * non-zero parent id; a null or zero id hides it with INVISIBLE, which keeps its space in the
	 * layout.
	 */
	private void refreshButtonState() {
		if (selectedDir != null) {
			supportInvalidateOptionsMenu();
			if (selectedDir.getParentId() != null
					&& selectedDir.getParentId() != 0) {
				butNavUp.setVisibility(View.VISIBLE);
			} else {
				butNavUp.setVisibility(View.INVISIBLE);
			}
		}
	}

	private final class DirectoryFilezookaAsyncTask extends
			AsyncTask<String, Integer, List<Metadata>> {

		private final Repository repository;

		public DirectoryFilezookaAsyncTask(Repository repository) {
			this.repository = repository;
		}

		public final AsyncTask<String, Integer, List<Metadata>> doExecute(
				String... params) {

			// executeOnExecutor is available from API level 11
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
			} else {
				return execute(params);
			}
		}

		@Override
		protected List<Metadata> doInBackground(String... params) {
			// Any failure yields an empty list instead of an exception, including a null
			// selectedDir, whose getId call fails and is caught here. If the folder is found but
			// listing it fails, selectedDir already points to it, so an empty folder is shown.
			String path = params[0];
			List<Metadata> directories;

			try {
				if (oldMetadata == null) {
					oldMetadata = repository.getMetadataByPath(oldPath);
				}
				selectedDir = repository.getMetadataByPath(path);
				directories = repository.getDirectories(selectedDir.getId());
			} catch (Exception e) {
				directories = new ArrayList<Metadata>();
			}

			return directories;
		}

		@Override
		protected void onPostExecute(List<Metadata> contentList) {
			super.onPostExecute(contentList);

			// A folder that could not be looked up leaves the screen as it was.
			if (contentList != null && selectedDir != null) {
				// Fills both arrays in the same order, so row i of the list view is filesInDir[i].
				int numDirectories = contentList.size();

				filesInDir = new Metadata[numDirectories];
				filenames.clear();

				int i = 0;
				while (i < numDirectories) {
					filesInDir[i] = contentList.get(i);
					filenames.add(contentList.get(i).getName());
					i++;
				}

				txtvSelectedFolder.setText(selectedDir.getPath());
				listDirectoriesAdapter.notifyDataSetChanged();
			}

			// Runs even when the list was left unchanged.
			refreshButtonState();
		}
	}
}
