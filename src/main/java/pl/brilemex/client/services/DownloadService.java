package pl.brilemex.client.services;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import pl.brilemex.client.datasource.WebDataSource;
import pl.brilemex.client.datasource.Repository;
import pl.brilemex.client.model.Metadata;
import pl.brilemex.client.model.UserData;
import pl.brilemex.client.util.Logger;
import pl.brilemex.client.util.PreferencesManager;
import pl.brilemex.client.util.Utils;

/**
 * Downloads one remote file per intent into the given local path. Whole-percent progress is stored
 * under the remote key, and -2 marks the end.
 */
public class DownloadService extends IntentService implements Runnable {

    public static final String PARAM_DOWNLOAD_URL = "download_url";
    public static final String PARAM_LOCAL_PATH = "local_path";

    public static final int BYTES_BUFFER_SIZE = 4 * 8 * 1024; // 32Kb;

    private PreferencesManager preferencesManager;

    private String key = null;
    private String downloadUrl = null;
    private String localFilepath = null;

    private FileOutputStream fos;

    public DownloadService() {
        super(DownloadService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A sticky restart after the system killed the service brings no intent, so there is
        // nothing to download.
        if (intent == null) {
            return;
        }
        key = intent.getStringExtra(PARAM_DOWNLOAD_URL);
        // The key is appended with no separator, so it must start with "/". For example,
        // "/docs/a.txt" becomes ".../1/files" plus the encoded "/docs/a.txt".
        downloadUrl = String.format("%s/1/files%s", WebDataSource.DL_PREFIX, Utils.utfEncode(key));
        localFilepath = intent.getStringExtra(PARAM_LOCAL_PATH);
        File localFile = new File(localFilepath);
        // localFilepath must name a file inside a directory, because getParentFile() is null for a
        // bare name.
        localFile.getParentFile().mkdirs();
        preferencesManager = new PreferencesManager(this);
        run();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        return START_STICKY;
    }

    private String getAccessToken() {
        Repository repository = new Repository(this);
        UserData userData = repository.getUserData();

        return (userData != null) ? userData.getAccessToken() : null;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        BufferedInputStream bis = null;
        try {
            // create a new connection to webserver
            URL url = new URL(downloadUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setRequestProperty("X-Access-Token", getAccessToken());

            // total length of file
            int fileLength = connection.getContentLength();

            // getContentLength() is -1 when the length is unknown. Such a response, or an empty
            // one, skips the download, but finally still reports -2.
            if (fileLength > 0) {
                bis = new BufferedInputStream(connection.getInputStream());

                // create a new file
                File file = new File(localFilepath);
                fos = new FileOutputStream(file);

                int bytesRead = 0;
                int total = 0;
                int percent = 0;
                byte[] bytes = new byte[BYTES_BUFFER_SIZE];

                while ((bytesRead = bis.read(bytes)) != -1) {
                    // Login is checked for every chunk. Logging out aborts by throwing, and the
                    // partially written file stays on disk.
                    if (preferencesManager.isLogin()) {
                        total += bytesRead;
                        fos.write(bytes, 0, bytesRead);
                        // int ile poprzednie - zeby nie wysylac wynikow do tablicy
                        // jesli nie ma updejta
                        float value = (float) total / fileLength * 100;
                        // Example: 16384 of 65536 bytes gives 25. Only a change of whole percent
                        // is stored, so there are at most 101 writes per file.
                        int current = (int) value;

                        if (percent != current) {
                            percent = current;
                            // put the progress to the app shared preferences
                            preferencesManager.putDownloadValue(key, percent);
                        }
                    } else {
                        throw new Exception("Wylogowano użytkownika");
                    }
                }

                fos.close();
                bis.close();

                Repository repository = new Repository(this);
                // after successful download save the path into database
                Metadata metadata = repository.getMetadataByPath(key);
                // The local path is recorded only after the whole stream is read. A missing
                // metadata row throws here and is only logged.
                metadata.setLocalPath(localFilepath);

                repository.saveMetadata(metadata, false);
            }
        } catch (Exception e) {
            Logger.log(this.getClass().getSimpleName(), e);
        } finally {
            // An error or a log-out skips the closes above, so the streams and the connection are
            // closed here.
            try {
                if (fos != null) fos.close();
                if (bis != null) bis.close();
            } catch (IOException ignored) {
            }
            if (connection != null) connection.disconnect();
            // mark the download as ended in shared preferences when
            // finish downloading or when error occurs
            if (preferencesManager.isLogin()) {
                // No end marker is written once the user has logged out.
                preferencesManager.putDownloadValue(key, -2);
            }
        }
    }

}
