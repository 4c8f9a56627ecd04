/*
 * Hosts three action-bar tabs (files, pictures and favourites), each backed by a fragment that is
 * reused by tag when the fragment manager still holds it. currentFragment records which one is
 * shown. Callbacks from async tasks and dialogs are sent to it only when its type matches;
 * otherwise they are dropped. Results from the system file picker start an upload into the
 * directory the files tab shows. Results from the directory chooser start a download or a move. An
 * upload saves placeholder metadata, records progress in preferences, starts UploadService,
 * announces the start by local broadcast and stores an UploadModel.
 */
package pl.brilemex.client;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;

import java.io.File;

import pl.brilemex.client.datasource.WebDataSource;
import pl.brilemex.client.fragments.BaseFragment;
import pl.brilemex.client.fragments.CreateDirectoryFragment;
import pl.brilemex.client.fragments.EnterFileNameFragment;
import pl.brilemex.client.fragments.FavouritesFragment;
import pl.brilemex.client.fragments.FilesFragment;
import pl.brilemex.client.fragments.PicturesFragment;
import pl.brilemex.client.fragments.RenameFileFragment;
import pl.brilemex.client.fragments.dialog.AlertDialogManager;
import pl.brilemex.client.fragments.dialog.ShareDialogFragment;
import pl.brilemex.client.model.Metadata;
import pl.brilemex.client.model.UploadModel;
import pl.brilemex.client.os.FileDownloadTask;
import pl.brilemex.client.os.RenameFileAsyncTask;
import pl.brilemex.client.services.DownloadService;
import pl.brilemex.client.services.UploadService;
import pl.brilemex.client.util.Constants;
import pl.brilemex.client.util.FileUtils;
import pl.brilemex.client.util.Logger;
import pl.brilemex.client.util.MetadataSortMethod;
import pl.brilemex.client.util.PreferencesManager;
import pl.brilemex.client.util.Utils;

public class MainActivity extends BaseActivity implements ActionBar.TabListener, CreateDirectoryFragment.EditNameDialogListener, EnterFileNameFragment.EditFileNameDialogListener, RenameFileFragment.RenameFileDialogListener {

    private static final String TAG = "MainActivity";

    private ActionBar.Tab filesTab;

    private ActionBar.Tab picturesTab;

    private ActionBar.Tab favouritesTab;

    /**
     * Null until a tab is first selected. The routing methods check it with instanceof, so a call
     * made while another tab is shown does nothing.
     */
    private BaseFragment currentFragment = null;

    /**
     * Kept after the user switches tabs, so getSortedMethod can still read its sort order.
     */
    private FilesFragment filesFragment;

    private PicturesFragment picturesFragment;

    private FavouritesFragment favouritesFragment;

    /**
     * Tabs are added in the order files, pictures, favourites. That order gives the indexes stored
     * in onSaveInstanceState and restored in onRestoreInstanceState.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        filesTab = getSupportActionBar().newTab();
        filesTab.setText(R.string.files);

        picturesTab = getSupportActionBar().newTab();
        picturesTab.setText(R.string.pictures);

        favouritesTab = getSupportActionBar().newTab();
        favouritesTab.setText(R.string.favourites);

        filesTab.setTabListener(this);
        picturesTab.setTabListener(this);
        favouritesTab.setTabListener(this);

        getSupportActionBar().addTab(filesTab);
        getSupportActionBar().addTab(picturesTab);
        getSupportActionBar().addTab(favouritesTab);
    }

    /**
     * Selecting the saved index runs onTabSelected again, which brings back the fragment for that
     * tab.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            int index = savedInstanceState.getInt("index");
            getSupportActionBar().setSelectedNavigationItem(index);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        int selectedIndex = getSupportActionBar().getSelectedNavigationIndex();
        outState.putInt("index", selectedIndex);
    }

    /**
     * A stored connection type of 0 opens the chooser on every resume until some other value is
     * stored.
     */
    @Override
    protected void onResume() {
        super.onResume();

        int connectionType = preferencesManager.getConnectionType();

        if (connectionType == 0) {
            showConnectionTypeChooser();

        }
    }

    /**
     * isAutologin is cleared for any result. The three checks below are independent, each keyed on
     * its request code and RESULT_OK, so cancelled results do nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        isAutologin = false;
        if (requestCode == Constants.FILE_SELECT_CODE && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            Logger.log("MainActivity", "File Uri: " + uri.toString());
            // An exception from resolving the Uri or from starting the upload is shown as an alert
            // with its message.
            try {
                String filePath = FileUtils.getPath(this, uri);
                Logger.log("MainActivity", "File Path: " + filePath);


                // The upload goes into the directory the files fragment currently shows, and that
                // directory's metadata id becomes the parent id.
                String path = ((FilesFragment) currentFragment).getPath();
                Metadata metadata = ((FilesFragment) currentFragment).getMetadata();
                uploadFile(path, filePath, metadata.getId(), false, null);
            } catch (Exception e) {
                AlertDialogManager.showAlertDialog(this, e.getMessage());
            }
        }

        if (requestCode == Constants.RESULT_CODE_DIR_SELECTED && resultCode == Activity.RESULT_OK) {
            String dirPath = data.getExtras().getString("selected_dir");
            String requestFilePath = data.getExtras().getString("request_path");

            Logger.log(getClass().getSimpleName(), dirPath);
            Logger.log(getClass().getSimpleName(), requestFilePath);

            // The local target is the chosen directory plus the remote file's last path segment.
            // For example, "/sdcard/Download" and "/docs/a.pdf" give "/sdcard/Download/a.pdf".
            dirPath += "/" + new File(requestFilePath).getName();
            downloadFile(requestFilePath, dirPath);

        }

        // Request 3 moves a file; the picker returns the chosen directory joined with the file's
        // name as the new path.
        if (requestCode == Constants.MOVE_FILE_CODE && resultCode == Activity.RESULT_OK) {
            String oldPath = data.getExtras().getString("request_old_path");
            String newPath = data.getExtras().getString("selected_dir");


            Logger.log(getClass().getSimpleName(), oldPath);
            Logger.log(getClass().getSimpleName(), newPath);

            moveFile(oldPath, newPath);

        }

    }

    /**
     * The files fragment gets the back key first; a true return means it used it. Otherwise the
     * task goes to the background instead of finishing, so the activity and its tabs stay in
     * place.
     */
    @Override
    public void onBackPressed() {

        if (currentFragment instanceof FilesFragment) {
            FilesFragment fragment = (FilesFragment) currentFragment;
            if (fragment.onBackPressed()) {
                return;
            }
        }

        moveTaskToBack(true);
    }

    /**
     * Leaving the pictures or favourites tab marks that fragment for refresh before the switch.
     * Lookup by tag reuses an existing instance only if getFragmentTag returns the same string
     * used in the lookup. A new files fragment starts at the root "/".
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {


        if (currentFragment != null && currentFragment == picturesFragment) {
            picturesFragment.setRefresh(true);
        }

        if (currentFragment != null && currentFragment == favouritesFragment) {
            favouritesFragment.setRefresh(true);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();

        if (filesTab.equals(tab)) {
            filesFragment = (FilesFragment) fragmentManager.findFragmentByTag("files_fragment");
            if (filesFragment == null) {
                filesFragment = FilesFragment.newInstance("/", false);
            }

            currentFragment = filesFragment;

        } else if (picturesTab.equals(tab)) {

            picturesFragment = (PicturesFragment) fragmentManager.findFragmentByTag("pictures_fragment");
            if (picturesFragment == null) {
                picturesFragment = PicturesFragment.newInstance();
            }

            currentFragment = picturesFragment;

        } else if (favouritesTab.equals(tab)) {
            favouritesFragment = (FavouritesFragment) fragmentManager.findFragmentByTag("favourites_fragment");
            if (favouritesFragment == null) {
                favouritesFragment = FavouritesFragment.newInstance();
            }

            currentFragment = favouritesFragment;
        }

        // Each switch replaces the container's content and adds the transaction to the back stack.
        if (currentFragment != null) {
            String tag = currentFragment.getFragmentTag();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.tab_container, currentFragment, tag);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }

    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    /**
     * Blank names (after trimming) and names with illegal characters each get their own error
     * dialog. A valid name creates a directory only when the files tab is current.
     */
    @Override
    public void onFinishEditDialog(String inputText) {

        if (inputText.trim().isEmpty()) {
            AlertDialogManager.showEmptyDirectoryDialog(getSupportFragmentManager(), getString(R.string.message_directory_name_empty));

        } else if (Utils.containsIllegalCharacters(inputText)) {
            AlertDialogManager.showEmptyDirectoryDialog(getSupportFragmentManager(), getString(R.string.message_directory_name_illegal));

        } else if (currentFragment instanceof FilesFragment) {
            ((FilesFragment) currentFragment).createDirectory(inputText);
        }
    }

    /**
     * Result of the file-name dialog opened by renameFile. The upload runs again under the typed
     * name, and force stays false, so the existing-file check is repeated.
     */
    @Override
    public void onFinishEditDialog(String inputText, String parentPath, String filePath, Long parentId) {
        uploadFile(parentPath, filePath, parentId, false, inputText);
    }

    /**
     * The task is kept in a field of the base activity.
     */
    public void openFile(String path, String dir) {
        fileDownloadTask = new FileDownloadTask(this, getResources());
        fileDownloadTask.doExecute(path, dir);
    }

    /**
     * The service starts only for a path whose stored download value is -1. Writing 0 first means
     * a repeat call for the same path starts nothing until the value becomes -1 again.
     */
    public void downloadFile(String path, String localPath) {

        PreferencesManager preferencesManager = new PreferencesManager(this);
        if (preferencesManager.getDownloadValue(path) == -1) {
            preferencesManager.putDownloadValue(path, 0);
            Intent intent = new Intent(this, DownloadService.class);
            intent.putExtra("download_url", path);
            intent.putExtra("local_path", localPath);
            startService(intent);

        }
    }

    // upload nie będzie zależny od wybranej zakładki
    public void uploadFile(String parentPath, String filePath, Long parentId, boolean force, String fileName) {

        File fileToUpload = new File(filePath);
        // A null or empty name falls back to the local file's own name.
        if (fileName == null || fileName.isEmpty()) {
            fileName = fileToUpload.getName();
        }


        // Root is handled separately to avoid a double slash. Parent "/" with "a.txt" gives
        // "/a.txt", and "/docs" gives "/docs/a.txt".
        String uploadedFilePath = (parentPath.equals("/") ? "/" : (parentPath + "/")) + fileName;
        // The repository is queried and written with this encoded path as the key.
        String path = Utils.UtfEncodeDatabase(uploadedFilePath);
        Metadata stored = getRepository().getMetadataByPath(path);



        // A new upload starts only when nothing is stored under that path or force is set.
        // Otherwise the file-exists dialog gets every argument needed to retry.
        if (stored == null || force) {
            Metadata metadata = new Metadata();
            metadata.setPath(path);
            // The placeholder metadata is saved before the service starts and is marked
            // "uploading" in its extra info.
            metadata.setExtraInfo("uploading");
            metadata.setName(fileName);
            metadata.setParentId(parentId);
            getRepository().saveMetadata(metadata, false);


            PreferencesManager preferencesManager = new PreferencesManager(this);
            // Progress is set to 0 only when no value is stored yet (-1). An existing value is
            // left as it is.
            if (preferencesManager.getDownloadValue(path) == -1) {
                preferencesManager.putDownloadValue(path, 0);
            }

            // The URL uses utfEncode of the plain path, while the repository key above uses
            // UtfEncodeDatabase. These are two separate encodings of the same path.
            uploadedFilePath = Utils.utfEncode(uploadedFilePath);

            // Holds the same values as the service extras, and is saved with putUploadModel after
            // the broadcast.
            UploadModel uploadModel = new UploadModel(path, fileName, metadata.getParent(), parentId, WebDataSource.DL_PREFIX + "/1/files" + uploadedFilePath, filePath, 0);
            uploadModel.setUploading(true);

            Intent intent = new Intent(this, UploadService.class);
            intent.putExtra("metadata_path", path);
            intent.putExtra("metadata_filename", fileName);
            intent.putExtra("metadata_parent_path", metadata.getParent());
            intent.putExtra("metadata_parent_id", parentId);
            intent.putExtra("upload_url", WebDataSource.DL_PREFIX + "/1/files" + uploadedFilePath);
            intent.putExtra("upload_file_path", filePath);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(intent);


            // Receivers of "upload_service" get the caller's parentPath, while the service gets
            // metadata.getParent().
            Intent uplIntent = new Intent("upload_service");
            uplIntent.putExtra("message", UploadService.MESSAGE_UPLOAD_STARTED);
            uplIntent.putExtra("metadata_path", path);
            uplIntent.putExtra("metadata_parent_path", parentPath);
            LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(uplIntent);

            preferencesManager.putUploadModel(uploadModel);

        } else {
            AlertDialogManager.showFileExistsDialog(getSupportFragmentManager(), getString(R.string.message_file_exists_exception), parentPath, filePath, parentId, fileName);
        }

    }

    /**
     * Despite its name, this only opens the name-entry dialog. The typed name comes back through
     * onFinishEditDialog with four arguments, which uploads the file.
     */
    public void renameFile(String parentPath, String filePath, Long parentId, String fileName) {
        EnterFileNameFragment enterFileNameFragment = EnterFileNameFragment.getInstance(fileName, parentPath, filePath, parentId);
        enterFileNameFragment.show(getSupportFragmentManager(), "enterFileNameFragment");
    }

    /**
     * A move is a rename to a new path through RenameFileAsyncTask. This task is stored in a
     * base-class field, unlike the local one in onRenameFinishEditDialog.
     */
    public void moveFile(String oldPath, String newPath) {

        renameFileAsyncTask = new RenameFileAsyncTask(this, getResources());
        renameFileAsyncTask.doExecute(oldPath, newPath);

    }

    /**
     * The chosen directory comes back to onActivityResult under RESULT_CODE_DIR_SELECTED, where it
     * starts a download.
     */
    public void showDirectoryChooserFragment(String filePath) {
        ShareDialogFragment shareDialogFragment = ShareDialogFragment.getInstance(filePath);
        shareDialogFragment.show(getSupportFragmentManager(), "shareDialogFragment");
    }




    /**
     * The entered name comes back through onFinishEditDialog with one argument.
     */
    public void showDirectoryCreatorFragment(String name) {
        CreateDirectoryFragment editNameDialog = CreateDirectoryFragment.getInstance(name);
        editNameDialog.show(getSupportFragmentManager(), "fragment_edit_name");
    }

    /**
     * The new path comes back through onRenameFinishEditDialog.
     */
    public void showRenameFileFragment(String path) {
        RenameFileFragment renameFileFragment = RenameFileFragment.getInstance(path);
        renameFileFragment.show(getSupportFragmentManager(), "renameFileDialogListener");
    }

    /**
     * Task results are delivered only while the files tab is current; otherwise they are dropped.
     */
    public void setMetadata(Metadata metadata) {

        if (currentFragment instanceof FilesFragment) {
            FilesFragment filesFragment = (FilesFragment) currentFragment;

            filesFragment.setMetadata(metadata);
        }

    }

    public void setSearchMetadata(Metadata metadata) {
        if (currentFragment instanceof FilesFragment) {
            FilesFragment filesFragment = (FilesFragment) currentFragment;

            filesFragment.setSearchMetadata(metadata);
        }
    }

    public void setPictures(Metadata metadata) {
        if (currentFragment instanceof PicturesFragment) {
            PicturesFragment picturesFragment = (PicturesFragment) currentFragment;

            picturesFragment.setMetadata(metadata);
        }
    }

    /**
     * The picked file returns to onActivityResult under FILE_SELECT_CODE. If no app can handle the
     * chooser, a toast asks the user to install one.
     */
    public void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), Constants.FILE_SELECT_CODE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Name order is used until the files tab has been created.
     */
    public MetadataSortMethod getSortedMethod() {
        return filesFragment != null ? filesFragment.getSortMethod() : MetadataSortMethod.SORT_BY_NAME;
    }

    public BaseFragment getCurrentFragment() {
        return currentFragment;
    }

    public FilesFragment getFilesFragment() {
        return filesFragment;
    }

    public PicturesFragment getPicturesFragment() {
        return picturesFragment;
    }

    public FavouritesFragment getFavouritesFragment() {
        return favouritesFragment;
    }

    /**
     * Removes by path, and only while the favourites tab is shown.
     */
    public void removeFromFavourites(Metadata metadata) {
        if (currentFragment instanceof FavouritesFragment) {
            FavouritesFragment fragment = (FavouritesFragment) currentFragment;
            fragment.removeFavourite(metadata.getPath());
        }
    }

    /**
     * Below Honeycomb the older text clipboard API is used; newer versions get a plain-text
     * ClipData. The toast appears in both cases.
     */
    public void setShortLink(String shortLink) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(shortLink);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("shortLink", shortLink);
            clipboard.setPrimaryClip(clip);
        }

        Toast.makeText(this, getString(R.string.message_link_clipboard), Toast.LENGTH_SHORT).show();

    }

    /**
     * Selecting the files tab runs onTabSelected, which makes currentFragment the files fragment
     * before the cast below.
     */
    public void navigateToDirectory(Metadata metadata) {
        getSupportActionBar().selectTab(filesTab);
        ((FilesFragment) currentFragment).setMetadata(metadata);

    }

    /**
     * Uses the same task as moveFile, so a rename and a move both end as a change of path.
     */
    @Override
    public void onRenameFinishEditDialog(String oldPath, String newPath) {
        RenameFileAsyncTask renameFileAsyncTask = new RenameFileAsyncTask(this, getResources());
        renameFileAsyncTask.doExecute(oldPath, newPath);
    }

    /**
     * Forwarded only when the files tab is current.
     */
    public void initValues() {
        if (currentFragment instanceof FilesFragment) {
            ((FilesFragment) currentFragment).initValues();
        }
    }
}
