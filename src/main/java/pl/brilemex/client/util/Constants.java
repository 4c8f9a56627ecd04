/*
 * Holds app-wide constants: a boundary string, a folder path under external storage resolved once
 * at class load, three distinct int codes, and a refresh interval of 60,000 ms.
 */
package pl.brilemex.client.util;

import android.os.Environment;

public class Constants {
	
	public static final String BOUNDARY = "*****";
	
	public static final String DIR_FILEZOOKA = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/Filezooka";
	
	public static final int FILE_SELECT_CODE = 1;
	public static final int RESULT_CODE_DIR_SELECTED = 2;
	public static final int MOVE_FILE_CODE = 3;
	
	public static final int AUTO_REFRESH_TIME = 60 * 1000;
}
