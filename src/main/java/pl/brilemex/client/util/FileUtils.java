/*
 * Resolves a picked file's Uri to a filesystem path.
 */
package pl.brilemex.client.util;

import android.content.Context;
import android.net.Uri;

public class FileUtils {

	/**
	 * The local path of a chosen file: a file URI's own path, a content URI's through the media
	 * store.
	 */
	public static String getPath(Context context, Uri uri) {
		// The scheme is compared case-insensitively; a null scheme fails this test and goes to the
		// media store.
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		return Utils.getRealPathFromURI(context, uri);
	}
}
