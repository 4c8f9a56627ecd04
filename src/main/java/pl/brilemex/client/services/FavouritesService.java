/*
 * Keeps one directory observer alive across service runs and turns finished writes to favourite
 * local copies into upload requests. Each intent replaces the static observer with a new one on
 * Constants.DIR_FILEZOOKA. Its callback logs most event kinds. For CLOSE_WRITE it builds the full
 * path, looks up favourites stored with that local path and starts UploadService with their remote
 * path, name, parent and target URL. The callback reads the repository field set by the latest
 * intent.
 */
package pl.brilemex.client.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.FileObserver;

import java.util.List;

import pl.brilemex.client.datasource.WebDataSource;
import pl.brilemex.client.datasource.Repository;
import pl.brilemex.client.model.Metadata;
import pl.brilemex.client.util.Constants;
import pl.brilemex.client.util.Logger;
import pl.brilemex.client.util.Utils;

/**
 * Watches the local directory and starts an upload whenever a file stored as a favourite's local
 * copy is written to and closed.
 */
public class FavouritesService extends IntentService {

    private Repository repository;
    // Kept past the service's end, so the observer is not collected and watching goes on; each
    // start replaces it instead of adding another.
    private static FileObserver fileObserver;

    public FavouritesService() {
        this(FavouritesService.class.getSimpleName());
    }

    public FavouritesService(String name) {
        super(name);

        // The directory is created when the service object is built, before onHandleIntent
        // attaches an observer to it.
        Utils.createFilezookaDirectory();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Replaced on every intent; the observer callbacks run later and use whatever instance is
        // current then.
        repository = new Repository(this);

        // Stopping the old observer first keeps a single active watcher, so a write is not
        // reported twice after another start.
        if (fileObserver != null) {
            fileObserver.stopWatching();
        }
        fileObserver = new FileObserver(Constants.DIR_FILEZOOKA) {
            @Override
            public void onEvent(int event, String path) {
                // The switch compares the whole event value with single constants, so a value made
                // of several flags matches no case and is dropped without logging. ALL_EVENTS only
                // matches a value equal to the full combination.
                switch (event) {
                    case FileObserver.ACCESS:
                        Logger.log(getClass().getSimpleName(), "Data was read from a file: " + path);
                        break;
                    case FileObserver.ALL_EVENTS:
                        Logger.log(getClass().getSimpleName(), "All valid event types, combined: " + path);
                        break;
                    case FileObserver.ATTRIB:
                        Logger.log(getClass().getSimpleName(), "Metadata (permissions, owner, timestamp) was changed explicitly: " + path);
                        break;
                    case FileObserver.CLOSE_NOWRITE:
                        Logger.log(getClass().getSimpleName(), "Someone had a file or directory open read-only, and closed it: " + path);
                        break;
                    case FileObserver.MODIFY:
                        Logger.log(getClass().getSimpleName(), "Data was written to a file: " + path);
                        break;
                    case FileObserver.CREATE:
                        Logger.log(getClass().getSimpleName(), "A new file or subdirectory was created under the monitored directory: " + path);
                        break;
                    case FileObserver.DELETE:
                        Logger.log(getClass().getSimpleName(), "A file was deleted from the monitored directory: " + path);
                        break;
                    case FileObserver.DELETE_SELF:
                        Logger.log(getClass().getSimpleName(), "The monitored file or directory was deleted; monitoring effectively stops: " + path);
                        break;
                    case FileObserver.CLOSE_WRITE:
                        Logger.log(getClass().getSimpleName(), "Someone had a file or directory open for writing, and closed it: " + path);
                        // The observer reports names relative to the watched directory.
                        path = Constants.DIR_FILEZOOKA + "/" + path;
                        // Only CLOSE_WRITE starts uploads, once the writer has closed the file. Every
                        // favourite whose stored local path equals the reported path is queued, so
                        // duplicates give several uploads.
                        List<Metadata> list = repository.getFavouritesMetadata();
                        // For example, a reported name doc.txt becomes DIR_FILEZOOKA/doc.txt and
                        // matches only a favourite whose local path is exactly that string.
                        for (Metadata metadata : list) {
                            if (metadata.getLocalPath() != null && metadata.getLocalPath().equals(path)) {
                                Intent intent = new Intent(FavouritesService.this, UploadService.class);
                                intent.putExtra(UploadService.PARAM_METADATA_PATH, metadata.getPath());
                                intent.putExtra(UploadService.PARAM_METADATA_FILENAME, metadata.getName());
                                intent.putExtra(UploadService.PARAM_METADATA_PARENT_PATH, metadata.getParent());
                                intent.putExtra(UploadService.PARAM_METADATA_PARENT_ID, metadata.getParentId());

                                // The upload target is the download prefix plus /1/files and the
                                // encoded remote path of the favourite.
                                intent.putExtra(UploadService.PARAM_UPLOAD_URL, WebDataSource.DL_PREFIX + "/1/files" + Utils.utfEncode(metadata.getPath()));
                                // The local file to send is the observed path, which equals the
                                // favourite's stored local path.
                                intent.putExtra(UploadService.PARAM_UPLOAD_FILE_PATH, path);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // UploadService handles queued intents one at a time on its own
                                // worker thread, so several matches upload in turn.
                                startService(intent);
                            }
                        }
                        break;
                    case FileObserver.MOVED_FROM:
                        Logger.log(getClass().getSimpleName(), "A file or subdirectory was moved from the monitored directory: " + path);
                        break;
                    case FileObserver.MOVED_TO:
                        Logger.log(getClass().getSimpleName(), "A file or subdirectory was moved to the monitored directory: " + path);
                        break;
                    case FileObserver.MOVE_SELF:
                        Logger.log(getClass().getSimpleName(), "The monitored file or directory was moved; monitoring continues: " + path);
                        break;
                    case FileObserver.OPEN:
                        Logger.log(getClass().getSimpleName(), "A file or directory was opened: " + path);
                        break;
                }
            }
        };
        // Events are delivered only after startWatching. The observer reports on its own thread,
        // not the thread that ran onHandleIntent.
        fileObserver.startWatching();
    }
}
