/*
 * Uploads one local file per intent to a remote path and keeps the app informed through local
 * broadcasts and shared preferences. onHandleIntent copies the intent extras into fields and drops
 * any saved resume record for the path. run then calls, in order, publishMessageUploadStarted,
 * openConnection, uploadFile and a metadata refresh, ending with publishMessageUploadFinished.
 * Progress goes into the download values under the remote path, with -2 for sent and -3 for
 * failure. Any exception stops the chain and saves an UploadModel holding the bytes written so
 * far. The fields hold per-upload state and are reset by each intent, which IntentService handles
 * one at a time.
 */
package pl.brilemex.client.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import pl.brilemex.client.datasource.Repository;
import pl.brilemex.client.model.Metadata;
import pl.brilemex.client.model.UploadModel;
import pl.brilemex.client.model.UserData;
import pl.brilemex.client.util.Logger;
import pl.brilemex.client.util.PreferencesManager;

public class UploadService extends IntentService implements Runnable {

    public static final String PARAM_BYTES_WRITE = "bytes_write";

    /**
     * Values for the PARAM_MESSAGE extra of broadcasts sent under PARAM_BROADCAST_ID; only the
     * started and finish values are sent here.
     */
    public static final int MESSAGE_UPLOAD_STARTED = 1;
    public static final int MESSAGE_UPLOAD_FINISH = 2;
    public static final int MESSAGE_UPLOAD_PROGRESS = 3;

    public static final String PARAM_UPLOAD_URL = "upload_url";
    public static final String PARAM_METADATA_PATH = "metadata_path";
    public static final String PARAM_METADATA_FILENAME = "metadata_filename";
    public static final String PARAM_METADATA_PARENT_ID = "metadata_parent_id";
    public static final String PARAM_METADATA_PARENT_PATH = "metadata_parent_path";
    public static final String PARAM_UPLOAD_FILE_PATH = "upload_file_path";

    public static final String PARAM_BROADCAST_ID = "upload_service";
    public static final String PARAM_MESSAGE = "message";
    public static final String PARAM_UPLOAD_PROGRESS = "upload_progress";

    private static final String BOUNDARY = "*****";
    /**
     * Counts bytes sent in the current upload; it is reset per intent and stored in the
     * UploadModel when the upload fails.
     */
    private int bytesWrite = 0;

    private String uploadUrl;
    private String filePath;
    private String path;
    private String fileName;
    private String parentPath;
    private Long parentId;
    private UploadModel uploadModel;

    private File fileToUpload;

    private Repository repository;
    private PreferencesManager preferencesManager;
    private FileInputStream fileInputStream;
    private HttpURLConnection connection;
    private OutputStream outputStream;
    private InputStream inputStream;

    public UploadService() {
        this(UploadService.class.getSimpleName());
    }

    public UploadService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        repository = new Repository(this);
        filePath = intent.getStringExtra(PARAM_UPLOAD_FILE_PATH);
        uploadUrl = intent.getStringExtra(PARAM_UPLOAD_URL);
        path = intent.getStringExtra(PARAM_METADATA_PATH);
        fileName = intent.getStringExtra(PARAM_METADATA_FILENAME);
        // A missing parent id extra becomes 0.
        parentId = intent.getLongExtra(PARAM_METADATA_PARENT_ID, 0L);
        parentPath = intent.getStringExtra(PARAM_METADATA_PARENT_PATH);
        bytesWrite = 0;
        fileToUpload = new File(filePath);
        preferencesManager = new PreferencesManager(this);
        // An earlier saved record for this path is removed before the new attempt starts.
        uploadModel = preferencesManager.getUploadModel(path);
        if (uploadModel != null) {
            preferencesManager.removeUploadValue(path, false);
        }

        run();
    }

    private void openConnection(URL url) throws Exception {
        UserData userData = repository.getUserData();

        connection = (HttpURLConnection) url.openConnection();
        // Dividing milliseconds by 1000.0 keeps the fraction, so 1500 ms is sent as the header
        // value 1.5.
        double lastModifiedSeconds = fileToUpload.lastModified() / 1000.0; // seconds

        long length = fileToUpload.length();
        Logger.log(this.getClass().getSimpleName(), "File size: " + length);
        // Fixed-length streaming means the body must be exactly the file length, which also goes
        // in X-Target-Size.
        connection.setFixedLengthStreamingMode((int) fileToUpload.length());

        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("ENCTYPE", "multipart/form-data");
        connection.setRequestProperty("Content-Type", "file; boundary=" + BOUNDARY);
        connection.setRequestProperty("Content-Disposition", "name=\"upload\"");
        connection.setRequestProperty("Last-Modified", lastModifiedSeconds + "");
        connection.setRequestProperty("X-Access-Token", userData.getAccessToken());
        connection.setRequestProperty("X-Target-Size", String.valueOf(length));

        // Opening the output stream connects, so all request headers have to be set before this
        // line.
        outputStream = connection.getOutputStream();
    }

    private void uploadFile() throws Exception {
        try {
            fileInputStream = new FileInputStream(fileToUpload);

            // create a buffer of maximum size
            int maxBufferSize = 1024;
            // available() sizes the first read. For an empty file it is 0, so the loop is skipped,
            // and -2 is still published before the response is read.
            int bytesAvailable = fileInputStream.available();
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);

            // read file and write it into form...
            if (bufferSize > 0) {
                byte[] buffer = new byte[bufferSize];
                long length = fileToUpload.length();
                int actual;

                while ((actual = fileInputStream.read(buffer, 0, bufferSize)) > 0) {
                    // The login flag is checked on every chunk; logging out aborts the upload
                    // through the catch below, which stores -3.
                    if (preferencesManager.isLogin()) {
                        // Progress is computed before the chunk is counted, so a 4096-byte file
                        // reports 0, 25, 50 and 75, and 100 is never stored before -2.
                        float t = (float)bytesWrite / (float)length * 100;
                        int percent = (int) t;
                        publishProgress(percent);

                        outputStream.write(buffer, 0, bufferSize);
                        bytesWrite += actual;
                        bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
                    } else {
                        throw new Exception("Wylogowano użytkownika");
                    }
                }

                // when the uploading finished punch the progress as value is -2
                // to finish uploading progress in view
            }
            publishProgress(-2);

            // wait a second before reading the server response
            try { Thread.sleep(1000); } catch (Exception ex) { }

            // Reading the response completes the request. An HTTP error status makes
            // getInputStream throw, so it too ends in -3 and a saved UploadModel.
            inputStream = connection.getInputStream();
        } catch (Exception ex) {
            // return info about an error to view
            publishProgress(-3);
            // Rethrown so run stops before refreshing metadata and saves the resume record.
            throw ex;
        }
    }

    private void publishMessageUploadStarted() {
        // A placeholder marked uploading is saved only when no metadata exists for the path yet,
        // so an existing entry keeps its data.
        Metadata uploadedMetadata = repository.getMetadataByPath(path);
        // if metadata does not exist create it
        if (uploadedMetadata == null) {
            Metadata newMetadata = new Metadata();
            newMetadata.setPath(path);
            newMetadata.setName(fileName);
            newMetadata.setParentId(parentId);
            newMetadata.setExtraInfo("uploading");

            repository.saveMetadata(newMetadata, false);
        }

        Intent intent = new Intent(PARAM_BROADCAST_ID);
        intent.putExtra(PARAM_MESSAGE, MESSAGE_UPLOAD_STARTED);
        intent.putExtra(PARAM_METADATA_PATH, path);
        intent.putExtra(PARAM_METADATA_PARENT_PATH, parentPath);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Upload progress is written to the same per-path values that DownloadService uses for
     * downloads.
     */
    private void publishProgress(int progress) {
        // put the progress to the app shared preferences
        preferencesManager.putDownloadValue(path, progress);
    }

    /**
     * Clears the upload record for the path and broadcasts MESSAGE_UPLOAD_FINISH with the remote
     * and parent paths.
     */
    public void publishMessageUploadFinished() {
        // remove the file from upload shared preferences when
        // finished uploading
        preferencesManager.removeUploadValue(path, true);

        Intent intent = new Intent(PARAM_BROADCAST_ID);
        intent.putExtra(PARAM_MESSAGE, MESSAGE_UPLOAD_FINISH);
        intent.putExtra(PARAM_METADATA_PATH, path);
        intent.putExtra(PARAM_METADATA_PARENT_PATH, parentPath);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void run() {
        try {
            publishMessageUploadStarted();

            URL url = new URL(uploadUrl);
            openConnection(url);
            uploadFile();

            // get metadata from server so as to get information about the modification of the file
            String json = repository.getMetadataJson(path);
            Metadata metadata = Metadata.parse(json);
            metadata.setLocalPath(filePath);

            repository.saveMetadata(metadata, true);

            publishMessageUploadFinished();
        } catch (Exception ex) {
            Logger.log(this.getClass().getSimpleName(), ex);

            // The record keeps everything needed to send the same file again, along with the byte
            // count reached.
            uploadModel = new UploadModel(path, fileName, parentPath, parentId, uploadUrl, filePath, bytesWrite);
            preferencesManager.putUploadModel(uploadModel);
        } finally {
            // Runs on success and on failure, releasing the connection and any streams the steps
            // opened; close errors are ignored.
            try {
                if (connection != null)
                    connection.disconnect();

                if (fileInputStream != null) {
                    fileInputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                    outputStream.flush();
                }

                if (inputStream != null) {
                    inputStream.close();
                }

            } catch (Exception ex) { // any exceptions here

            }
        }
    }
}
