/*
 * Works out the image for one file-list row and shows it through Picasso. The background step
 * picks a folder icon for directories, or a file-type drawable for extensions outside the
 * thumbnail list. Otherwise it uses a cached thumbnail file, downloading that file first when it
 * is missing. onPostExecute loads the result into the image view and refreshes the adapter when a
 * file was shown. The image view and adapter are held weakly, so this task does not keep them
 * alive; once either is gone, that display step is skipped.
 */
package pl.brilemex.client.os;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import pl.brilemex.client.datasource.WebDataSource;
import pl.brilemex.client.R;
import pl.brilemex.client.datasource.Repository;
import pl.brilemex.client.model.Metadata;
import pl.brilemex.client.model.UserData;
import pl.brilemex.client.util.Utils;

public class ThumbAsyncTask extends AsyncTask<Metadata, Integer, Object> {

    private final int BUFFER_SIZE = 1024;
    /**
     * Extensions for which a thumbnail is requested from the server; doInBackground compares the
     * value from Utils.getExtension exactly against these strings.
     */
    private final String[] thumbExtensions = { "jpg", "jpeg", "png", "tiff", "tif", "gif", "bmp", "mpg", "mp4", "avi", "wmv", "ogg", "3gpp" };

    /**
     * Set in doInBackground and read by load(File) on the main thread afterwards, so the path of a
     * shown thumbnail is written back onto the caller's object.
     */
    private Metadata rowMetadata;

    private final Context context;
    private final WeakReference<ImageView> imageViewReference;
    private final WeakReference<BaseAdapter> adapterReference;

    private final Repository repository;

    public ThumbAsyncTask(Context context, ImageView imageView, BaseAdapter adapter) {
        this.context = context;

        imageViewReference = new WeakReference<>(imageView);
        adapterReference = new WeakReference<>(adapter);

        repository = new Repository(context);
    }

    @Override
    protected Object doInBackground(Metadata... params) {
        rowMetadata = params[0];

        Object result;
        String path = rowMetadata.getPath();
        // The repository copy decides whether the row is a folder; when none is stored, the row is
        // treated as a file.
        Metadata metadata = repository.getMetadataByPath(path);
        if (metadata != null && metadata.isDir()) {
            result = R.drawable.file_extension_folder;
        } else {
            // The cache file mirrors the remote path under the thumbs directory of the app cache,
            // so an existing file is reused and no request is made.
            File file = new File(context.getCacheDir() + "/thumbs" + Utils.UtfEncodeDatabase(path));
            result = file;

            String ext = Utils.getExtension(file);

            if (!Arrays.asList(thumbExtensions).contains(ext)) {
                result = Utils.getFileTypeDrawable(file.getName());
            } else {
                // When the file is already cached, it is returned directly and the stored metadata
                // is not touched.
                if (!file.exists()) {
                    // create directory if not exists
                    file.getParentFile().mkdirs();

                    InputStream input = null;
                    HttpURLConnection conn = null;
                    BufferedInputStream bis = null;
                    FileOutputStream fos = null;

                    try {
                        // create a new connection to webserver
                        UserData userData = repository.getUserData();
                        // The thumbnail URL is the thumbnail prefix, then /1/files/l, then the
                        // encoded remote path; it is sent with the stored access token.
                        URL url = new URL(WebDataSource.THUMB_PREFIX + "/1/files/l" + Utils.utfEncode(path));
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("GET");
                        conn.setDoInput(true);
                        conn.setRequestProperty("X-Access-Token", userData.getAccessToken());
                        conn.connect();

                        input = conn.getInputStream();
                        fos = new FileOutputStream(file);
                        bis = new BufferedInputStream(input, BUFFER_SIZE);
                        byte[] buffer = new byte[BUFFER_SIZE];
                        int actual;
                        while ((actual = bis.read(buffer)) != -1) {
                            fos.write(buffer, 0, actual);
                        }
                    } catch (Exception e) {
                        // A partly written thumbnail is removed, so it is neither loaded nor kept
                        // as the cached image.
                        file.delete();
                    } finally {
                        try {
                            if (fos != null) {
                                fos.flush();
                                fos.close();
                            }

                            if (input != null) {
                                input.close();
                            }

                            if (bis != null) {
                                bis.close();
                            }

                            if (conn != null) {
                                conn.disconnect();
                            }
                        } catch (IOException e) {
                        }
                    }

                    // The catch deletes a failed download, so existence here means the write
                    // completed. The thumbnail path is then saved on the stored metadata, and a
                    // missing file turns the result into null.
                    if (file.exists()) {
                        if (metadata != null) {
                            metadata.setThumb(file.getAbsolutePath());
                            repository.saveMetadata(metadata, false);
                        }
                    } else
                        result = null;

                }
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);

        // A null result leaves the image view as it was. Only a thumbnail file is worth a rebind:
        // for other results the row would start a new task on every bind.
        if (result != null) {
            if (result instanceof File) {
                load((File) result);
            } else if (result instanceof Integer) {
                load((int) result);
            }
        }

        BaseAdapter adapter = adapterReference.get();
        if (adapter != null && result instanceof File) {
            adapter.notifyDataSetChanged();
        }
    }

    private void load(File file) {
        ImageView imageView = imageViewReference.get();
        if (imageView != null) {
            Picasso.with(context).load(file).into(imageView);
        }
        // The row's own Metadata object receives the path here, not the repository copy.
        rowMetadata.setThumb(file.getAbsolutePath());
    }

    private void load(int res) {
        ImageView imageView = imageViewReference.get();
        if (imageView != null) {
            Picasso.with(context).load(res).into(imageView);
        }
    }
}
