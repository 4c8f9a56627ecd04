/*
 * Gathers stateless static helpers for the client: network checks that decide whether a transfer
 * may run, date arithmetic and conversion between Date and Unix seconds, percent-escaping of
 * paths, size and date captions for file rows, extension-to-icon and extension-to-MIME lookups,
 * and a few file-system and device queries. No fields are kept, so the methods need no set-up and
 * can be called in any order. Several build on each other: getFileInfo combines readableFileSize
 * and fileDate, fileDate relies on dateFromUnix, and getMimeType passes its input through
 * utfEncode before looking up the extension.
 */
package pl.brilemex.client.util;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import pl.brilemex.client.R;

/**
 * Holds only static methods and no state; each call reads what it needs from its arguments, the
 * given Context or the platform's build constants.
 */
public class Utils {
	
	/**
	 * Reports whether Wi-Fi or mobile data is up. It ignores the user's stored connection
	 * preference, which only canDownload applies.
	 */
	public static boolean checkNetworkStatus(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfoWifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    NetworkInfo networkInfoMobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    boolean isConnected = false;
	    // Only Wi-Fi and mobile are checked, and "connecting" already counts as connected. A device
	    // without a mobile radio has no mobile network info.
	    if (networkInfoWifi.isConnectedOrConnecting() || (networkInfoMobile != null && networkInfoMobile.isConnectedOrConnecting())) {
	    	isConnected = true;
	    }
	    
	    return isConnected;
	}
	
	/**
	 * Decides whether a download may start now. Wi-Fi always allows it, mobile data allows it only
	 * when the stored connection type is 2, and having neither network forbids it. Wi-Fi is tested
	 * first, so the preference is never consulted while Wi-Fi is up.
	 */
	public static boolean canDownload(Context context) {
		// Every branch below overwrites this starting value.
		boolean canDownload = true;
		// A new PreferencesManager is built on every call, so a changed setting is picked up by
		// the next check.
		PreferencesManager preferencesManager = new PreferencesManager(context);
		int connType = preferencesManager.getConnectionType();
	    
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfoWifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    NetworkInfo networkInfoMobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    
	    if (networkInfoWifi.isConnectedOrConnecting()) {
	    	canDownload = true;
	    } else if (networkInfoMobile != null && networkInfoMobile.isConnectedOrConnecting()) {
	    	// Any stored value other than 2 blocks downloads while only mobile data is available.
	    	if (connType == 2) {
	    		canDownload = true;
	    	} else {
	    		canDownload = false;
	    	}
	    } else {
	    	canDownload = false;
	    }
	    
	    return canDownload;
	}
	
	/**
	 * Returns a new Date shifted by whole calendar days in the default time zone; a negative count
	 * moves backwards. Adding to the DATE field keeps the wall-clock time across a daylight-saving
	 * change instead of adding exactly 24 hours.
	 */
	public static Date addDays(Date date, int days) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DATE, days);
		return cal.getTime();
	}
	
	/**
	 * For add, Calendar.HOUR moves the time by elapsed hours and carries into the date, e.g. 23:00
	 * plus 2 gives 01:00 on the next day.
	 */
	public static Date addHours(Date date, int hours) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.HOUR, hours);
		return cal.getTime();
	}
	
	/**
	 * Seconds carry into minutes, hours and days as needed. Only the Calendar is changed, so the
	 * Date passed in keeps its value.
	 */
	public static Date addSeconds(Date date, int seconds) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.SECOND, seconds);
		return cal.getTime();
	}
	
	/**
	 * Parses a seconds value sent as text and keeps any fraction. A non-numeric string throws
	 * NumberFormatException, and null throws NullPointerException.
	 */
	public static Double parseUnixTime(String dateString){
        return Double.parseDouble(dateString);
    }
 
    /**
     * Converts Unix seconds to a Date. The product is cast to long, so anything below a
     * millisecond is dropped, e.g. 0.0015 seconds becomes 1 ms.
     */
    public static Date dateFromUnix(double unix) {
        return new Date((long) (unix * 1000));
    }
    
    /**
     * Formats a modification time for display. clientMtime is preferred, and mtime is used only
     * when clientMtime is exactly 0. When both are 0 the result is an empty string, which
     * getFileInfo treats as having no caption.
     */
    public static String fileDate(double clientMtime, double mtime){
        String result = "";

        // Only an exact 0 counts as missing, so any other value, even a negative one, is
        // formatted.
        if(clientMtime!=0 || mtime!=0){
            Date date = null;
            
            if (clientMtime == 0) {
            	date = dateFromUnix(mtime);
            } else {
            	date = dateFromUnix(clientMtime);
            }
            
            // SimpleDateFormat uses the device's default time zone, so the same timestamp prints
            // differently across zones. For example, clientMtime 0 with mtime 86400 prints
            // 01/02/1970 00:00:00 in UTC.
            DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            result = df.format(date);
        }

        return result;
    }
 
    /**
     * The milliseconds are divided as a long before widening to double, so the fraction is lost:
     * 1500 ms gives 1.0, not 1.5. A Date sent through this method and back through dateFromUnix is
     * therefore rounded toward zero to the whole second.
     */
    public static Double unixFromDate(Date date){
        return (double)(date.getTime() / 1000);
    }
    
    /**
     * Percent-escapes only the characters listed here and leaves everything else unchanged:
     * spaces, square brackets, the Polish letters in both cases, and the hash sign. The patterns
     * are regular expressions, so the brackets must be escaped to match literally. Example: "a
     * b#.txt" becomes "a%20b%23.txt".
     */
    public static String utfEncode(String s) {
    	s = s.replaceAll(" ", "%20");
    	s = s.replaceAll("\\[", "%5B");
    	s = s.replaceAll("\\]", "%5D");
    	s = s.replaceAll("Ą", "%C4%84");
    	s = s.replaceAll("Ć", "%C4%86");
    	s = s.replaceAll("Ę", "%C4%98");
    	s = s.replaceAll("Ł", "%C5%81");
    	s = s.replaceAll("Ń", "%C5%83");
    	s = s.replaceAll("Ó", "%C3%93");
    	s = s.replaceAll("Ś", "%C5%9A");
    	s = s.replaceAll("Ź", "%C5%B9");
    	s = s.replaceAll("Ż", "%C5%BB");
    	s = s.replaceAll("ą", "%C4%85");
    	s = s.replaceAll("ć", "%C4%87");
    	s = s.replaceAll("ę", "%C4%99");
    	s = s.replaceAll("ł", "%C5%82");
    	s = s.replaceAll("ń", "%C5%84");
    	s = s.replaceAll("ó", "%C3%B3");
    	s = s.replaceAll("ś", "%C5%9B");
    	s = s.replaceAll("ź", "%C5%BA");
    	s = s.replaceAll("ż", "%C5%BC");
    	s = s.replaceAll("#", "%23");
    	return s;
    }
    
    /**
     * Reverses utfEncode for the same set of escapes, e.g. "a%20b%23.txt" becomes "a b#.txt".
     * Matching is case-sensitive, so lower-case hex such as "%c4%84" is left alone, as is any
     * escape outside this set. In a replaceAll replacement a backslash quotes the next character,
     * so "\\[" inserts a plain bracket.
     */
    public static String utfReverseEncode(String s) {
    	s = s.replaceAll("%20", " ");
    	s = s.replaceAll("%5B", "\\[");
    	s = s.replaceAll("%5D", "\\]");
    	s = s.replaceAll("%C4%84", "Ą");
    	s = s.replaceAll("%C4%86", "Ć");
    	s = s.replaceAll("%C4%98", "Ę");
    	s = s.replaceAll("%C5%81", "Ł");
    	s = s.replaceAll("%C5%83", "Ń");
    	s = s.replaceAll("%C3%93", "Ó");
    	s = s.replaceAll("%C5%9A", "Ś");
    	s = s.replaceAll("%C5%B9", "Ź");
    	s = s.replaceAll("%C5%BB", "Ż");
    	s = s.replaceAll("%C4%85", "ą");
    	s = s.replaceAll("%C4%87", "ć");
    	s = s.replaceAll("%C4%99", "ę");
    	s = s.replaceAll("%C5%82", "ł");
    	s = s.replaceAll("%C5%84", "ń");
    	s = s.replaceAll("%C3%B3", "ó");
    	s = s.replaceAll("%C5%9B", "ś");
    	s = s.replaceAll("%C5%BA", "ź");
    	s = s.replaceAll("%C5%BC", "ż");
    	s = s.replaceAll("%23", "#");
    	return s;
    }
    
    public static String UtfEncodeDatabase(String s) {
    	s = s.replaceAll("Ą", "\\Ą");
    	s = s.replaceAll("Ć", "\\Ć");
    	s = s.replaceAll("Ę", "\\Ę");
    	s = s.replaceAll("Ł", "\\Ł");
    	s = s.replaceAll("Ń", "\\Ń");
    	s = s.replaceAll("Ó", "\\Ó");
    	s = s.replaceAll("Ś", "\\Ś");
    	s = s.replaceAll("Ź", "\\Ź");
    	s = s.replaceAll("Ż", "\\Ż");
    	s = s.replaceAll("ą", "\\ą");
    	s = s.replaceAll("ć", "\\ć");
    	s = s.replaceAll("ę", "\\ę");
    	s = s.replaceAll("ł", "\\ł");
    	s = s.replaceAll("ń", "\\ń");
    	s = s.replaceAll("ó", "\\ó");
    	s = s.replaceAll("ś", "\\ś");
    	s = s.replaceAll("ź", "\\ź");
    	s = s.replaceAll("ż", "\\ż");
    	s = s.replaceAll("#", "\\#");
    	return s;
    }
	
	/**
	 * Looks up a MIME type from the extension of a path or URL. The result is null when the
	 * platform knows no type for the extracted extension, and callers must handle that case.
	 */
	public static String getMimeType(String url) {
	    String type = null;
	    
	    // Lowercasing first makes "PHOTO.JPG" and "photo.jpg" resolve the same. Escaping
	    // afterwards means the platform's extension parser receives spaces, brackets, hash signs
	    // and Polish letters as percent escapes instead of raw characters.
	    url = utfEncode(url.toLowerCase());
	    
	    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
	    if (extension != null) {
	    	MimeTypeMap mime = MimeTypeMap.getSingleton();
	        type = mime.getMimeTypeFromExtension(extension);
	    }
	    
	    // Every lookup is logged, including those that return null.
	    Logger.log("Utils", "mime type = " + type);
	    
	    return type;
	}
	
	/**
	 * Builds the one-line caption for a file row. For example, 1536 bytes with clientMtime 0 and
	 * mtime 86400 gives "1.5 KB, 01/02/1970 00:00:00" in UTC. readableFileSize never returns an
	 * empty string, so the caption is empty only when fileDate is, that is when both times are 0.
	 */
	public static String getFileInfo(long size, double clientMtime,
			double mtime) {
		String sizeStr = readableFileSize(size);
		String dateStr = fileDate(clientMtime, mtime);
		
		String infoStr;
		
		if (!sizeStr.isEmpty() && !dateStr.isEmpty()) {
			infoStr = sizeStr + ", " + dateStr;
		} else {
			infoStr = "";
		}
		
		return infoStr;
	}
	
	/**
	 * Get the extension of a file.
	 */  
	public static String getExtension(File f) {
		// Returns the lower-cased text after the last dot, or null. A leading dot (".profile") and
		// a trailing dot ("notes.") both give null, "Photo.JPG" gives "jpg", and "a.tar.gz" gives
		// "gz". Only File.getName is examined, so dots in parent directory names never count.
		String ext = null;
		String s = f.getName();
		int i = s.lastIndexOf('.');

		if (i > 0 &&  i < s.length() - 1) {
			ext = s.substring(i+1).toLowerCase();
		}
		return ext;
	}
	
	/**
	 * Scales a byte count to the largest 1024-based unit that fits. log10(size)/log10(1024) is the
	 * logarithm to base 1024, and truncating it picks the unit. For 1536 it is 1.06, so the unit
	 * is KB and 1536/1024 prints "1.5 KB"; for 1023 it is 0.99, so the result is "1,023 B". At
	 * most one decimal digit is kept, and the separators follow the default locale.
	 */
	public static String readableFileSize(long size) {
	    // The early return also keeps log10 away from zero and negative input.
	    if(size <= 0) return "0.0 B";
	    final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
	    int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
	    return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}
	
	/**
	 * Maps a file name to its icon resource by lower-cased extension and falls back to the generic
	 * file icon. Only the text after the last dot counts, so "backup.tar.gz" gets the gz icon.
	 */
	public static int getFileTypeDrawable(String fileName) {
		String extension = "";
		int i = fileName.lastIndexOf('.');
		
		// With no dot, or only a leading one, the extension stays empty and the generic icon is
		// kept. A trailing dot also yields an empty extension. The search covers the whole string,
		// so for "dir.v2/readme" the extension becomes "v2/readme", matches nothing and keeps the
		// default.
		if (i > 0) {
        	extension = fileName.substring(i+1);
        }
		
		extension = extension.toLowerCase();
		
		// This default stays in place whenever no branch below matches.
		int drawable = R.drawable.file_extension_file;
		
		// The chain uses exact string comparisons, so at most one branch fires. Supporting a new
		// type needs both a branch here and a drawable resource with the matching name.
		if (extension.equals("3fr")) {
			drawable = R.drawable.file_extension_3fr;
		} else if (extension.equals("7z")) {
			drawable = R.drawable.file_extension_7z;
		} else if (extension.equals("aac")) {
			drawable = R.drawable.file_extension_aac;
		} else if (extension.equals("ai")) {
			drawable = R.drawable.file_extension_ai;
		} else if (extension.equals("aif")) {
			drawable = R.drawable.file_extension_aif;
		} else if (extension.equals("aiff")) {
			drawable = R.drawable.file_extension_aiff;
		} else if (extension.equals("app")) {
			drawable = R.drawable.file_extension_app;
		} else if (extension.equals("are")) {
			drawable = R.drawable.file_extension_are;
		} else if (extension.equals("asp")) {
			drawable = R.drawable.file_extension_asp;
		} else if (extension.equals("aspx")) {
			drawable = R.drawable.file_extension_aspx;
		} else if (extension.equals("au")) {
			drawable = R.drawable.file_extension_au;
		} else if (extension.equals("avi")) {
			drawable = R.drawable.file_extension_avi;
		} else if (extension.equals("bak")) {
			drawable = R.drawable.file_extension_bak;
		} else if (extension.equals("bat")) {
			drawable = R.drawable.file_extension_bat;
		} else if (extension.equals("bin")) {
			drawable = R.drawable.file_extension_bin;
		} else if (extension.equals("bmp")) {
			drawable = R.drawable.file_extension_bmp;
		} else if (extension.equals("bz2")) {
			drawable = R.drawable.file_extension_bz2;
		} else if (extension.equals("c++")) {
			drawable = R.drawable.file_extension_c_plus_plus;
		} else if (extension.equals("cab")) {
			drawable = R.drawable.file_extension_cab;
		} else if (extension.equals("cdf")) {
			drawable = R.drawable.file_extension_cdf;
		} else if (extension.equals("cdr")) {
			drawable = R.drawable.file_extension_cdr;
		} else if (extension.equals("chm")) {
			drawable = R.drawable.file_extension_chm;
		} else if (extension.equals("cmd")) {
			drawable = R.drawable.file_extension_cmd;
		} else if (extension.equals("cp")) {
			drawable = R.drawable.file_extension_cp;
		} else if (extension.equals("cr2")) {
			drawable = R.drawable.file_extension_cr2;
		} else if (extension.equals("crw")) {
			drawable = R.drawable.file_extension_crw;
		} else if (extension.equals("css")) {
			drawable = R.drawable.file_extension_css;
		} else if (extension.equals("ctb")) {
			drawable = R.drawable.file_extension_ctb;
		} else if (extension.equals("cue")) {
			drawable = R.drawable.file_extension_cue;
		} else if (extension.equals("cur")) {
			drawable = R.drawable.file_extension_cur;
		} else if (extension.equals("dat")) {
			drawable = R.drawable.file_extension_dat;
		} else if (extension.equals("db")) {
			drawable = R.drawable.file_extension_db;
		} else if (extension.equals("dcr")) {
			drawable = R.drawable.file_extension_dcr;
		} else if (extension.equals("dic")) {
			drawable = R.drawable.file_extension_dic;
		} else if (extension.equals("divx")) {
			drawable = R.drawable.file_extension_divx;
		} else if (extension.equals("dll")) {
			drawable = R.drawable.file_extension_dll;
		} else if (extension.equals("dmg")) {
			drawable = R.drawable.file_extension_dmg;
		} else if (extension.equals("dng")) {
			drawable = R.drawable.file_extension_dng;
		} else if (extension.equals("doc")) {
			drawable = R.drawable.file_extension_doc;
		} else if (extension.equals("docm")) {
			drawable = R.drawable.file_extension_docm;
		} else if (extension.equals("docx")) {
			drawable = R.drawable.file_extension_docx;
		} else if (extension.equals("dot")) {
			drawable = R.drawable.file_extension_dot;
		} else if (extension.equals("drv")) {
			drawable = R.drawable.file_extension_drv;
		} else if (extension.equals("dvd")) {
			drawable = R.drawable.file_extension_dvd;
		} else if (extension.equals("dwg")) {
			drawable = R.drawable.file_extension_dwg;
		} else if (extension.equals("emf")) {
			drawable = R.drawable.file_extension_emf;
		} else if (extension.equals("enc")) {
			drawable = R.drawable.file_extension_enc;
		} else if (extension.equals("eps")) {
			drawable = R.drawable.file_extension_eps;
		} else if (extension.equals("epub")) {
			drawable = R.drawable.file_extension_epub;
		} else if (extension.equals("exe")) {
			drawable = R.drawable.file_extension_exe;
		} else if (extension.equals("fcp")) {
			drawable = R.drawable.file_extension_fcp;
		} else if (extension.equals("fcpx")) {
			drawable = R.drawable.file_extension_fcpx;
		} else if (extension.equals("fla")) {
			drawable = R.drawable.file_extension_fla;
		} else if (extension.equals("fon")) {
			drawable = R.drawable.file_extension_fon;
		} else if (extension.equals("gif")) {
			drawable = R.drawable.file_extension_gif;
		} else if (extension.equals("gz")) {
			drawable = R.drawable.file_extension_gz;
		} else if (extension.equals("hlp")) {
			drawable = R.drawable.file_extension_hlp;
		} else if (extension.equals("htm")) {
			drawable = R.drawable.file_extension_htm;
		} else if (extension.equals("html")) {
			drawable = R.drawable.file_extension_html;
		} else if (extension.equals("ibooks")) {
			drawable = R.drawable.file_extension_ibooks;
		} else if (extension.equals("icns")) {
			drawable = R.drawable.file_extension_icns;
		} else if (extension.equals("ico")) {
			drawable = R.drawable.file_extension_ico;
		} else if (extension.equals("idx")) {
			drawable = R.drawable.file_extension_idx;
		} else if (extension.equals("ifo")) {
			drawable = R.drawable.file_extension_ifo;
		} else if (extension.equals("indd")) {
			drawable = R.drawable.file_extension_indd;
		} else if (extension.equals("ini")) {
			drawable = R.drawable.file_extension_ini;
		} else if (extension.equals("ipa")) {
			drawable = R.drawable.file_extension_ipa;
		} else if (extension.equals("iso")) {
			drawable = R.drawable.file_extension_iso;
		} else if (extension.equals("itdb")) {
			drawable = R.drawable.file_extension_itdb;
		} else if (extension.equals("itl")) {
			drawable = R.drawable.file_extension_itl;
		} else if (extension.equals("java")) {
			drawable = R.drawable.file_extension_java;
		} else if (extension.equals("jpe")) {
			drawable = R.drawable.file_extension_jpe;
		} else if (extension.equals("jpeg")) {
			drawable = R.drawable.file_extension_jpeg;
		} else if (extension.equals("jpg")) {
			drawable = R.drawable.file_extension_jpg;
		} else if (extension.equals("js")) {
			drawable = R.drawable.file_extension_js;
		} else if (extension.equals("jsp")) {
			drawable = R.drawable.file_extension_jsp;
		} else if (extension.equals("kdc")) {
			drawable = R.drawable.file_extension_kdc;
		} else if (extension.equals("key")) {
			drawable = R.drawable.file_extension_key;
		} else if (extension.equals("log")) {
			drawable = R.drawable.file_extension_log;
		} else if (extension.equals("m3u")) {
			drawable = R.drawable.file_extension_m3u;
		} else if (extension.equals("m3u8")) {
			drawable = R.drawable.file_extension_m3u8;
		} else if (extension.equals("m4a")) {
			drawable = R.drawable.file_extension_m4a;
		} else if (extension.equals("m4r")) {
			drawable = R.drawable.file_extension_m4r;
		} else if (extension.equals("m4v")) {
			drawable = R.drawable.file_extension_m4v;
		} else if (extension.equals("max")) {
			drawable = R.drawable.file_extension_max;
		} else if (extension.equals("mdb")) {
			drawable = R.drawable.file_extension_mdb;
		} else if (extension.equals("mef")) {
			drawable = R.drawable.file_extension_mef;
		} else if (extension.equals("mid")) {
			drawable = R.drawable.file_extension_mid;
		} else if (extension.equals("midi")) {
			drawable = R.drawable.file_extension_midi;
		} else if (extension.equals("mix")) {
			drawable = R.drawable.file_extension_mix;
		} else if (extension.equals("mkv")) {
			drawable = R.drawable.file_extension_mkv;
		} else if (extension.equals("mmf")) {
			drawable = R.drawable.file_extension_mmf;
		} else if (extension.equals("mobi")) {
			drawable = R.drawable.file_extension_mobi;
		} else if (extension.equals("mos")) {
			drawable = R.drawable.file_extension_mos;
		} else if (extension.equals("mov")) {
			drawable = R.drawable.file_extension_mov;
		} else if (extension.equals("mp3")) {
			drawable = R.drawable.file_extension_mp3;
		} else if (extension.equals("mp4")) {
			drawable = R.drawable.file_extension_mp4;
		} else if (extension.equals("mpeg")) {
			drawable = R.drawable.file_extension_mpeg;
		} else if (extension.equals("mpg")) {
			drawable = R.drawable.file_extension_mpg;
		} else if (extension.equals("mpg2")) {
			drawable = R.drawable.file_extension_mpg2;
		} else if (extension.equals("mpp")) {
			drawable = R.drawable.file_extension_mpp;
		} else if (extension.equals("mrw")) {
			drawable = R.drawable.file_extension_mrw;
		} else if (extension.equals("nef")) {
			drawable = R.drawable.file_extension_nef;
		} else if (extension.equals("numbers")) {
			drawable = R.drawable.file_extension_numbers;
		} else if (extension.equals("ogg")) {
			drawable = R.drawable.file_extension_ogg;
		} else if (extension.equals("one")) {
			drawable = R.drawable.file_extension_one;
		} else if (extension.equals("orf")) {
			drawable = R.drawable.file_extension_orf;
		} else if (extension.equals("otf")) {
			drawable = R.drawable.file_extension_otf;
		} else if (extension.equals("pages")) {
			drawable = R.drawable.file_extension_pages;
		} else if (extension.equals("pdf")) {
			drawable = R.drawable.file_extension_pdf;
		} else if (extension.equals("pef")) {
			drawable = R.drawable.file_extension_pef;
		} else if (extension.equals("php")) {
			drawable = R.drawable.file_extension_php;
		} else if (extension.equals("pl")) {
			drawable = R.drawable.file_extension_pl;
		} else if (extension.equals("png")) {
			drawable = R.drawable.file_extension_png;
		} else if (extension.equals("potm")) {
			drawable = R.drawable.file_extension_potm;
		} else if (extension.equals("potx")) {
			drawable = R.drawable.file_extension_potx;
		} else if (extension.equals("ppam")) {
			drawable = R.drawable.file_extension_ppam;
		} else if (extension.equals("ppm")) {
			drawable = R.drawable.file_extension_ppm;
		} else if (extension.equals("pps")) {
			drawable = R.drawable.file_extension_pps;
		} else if (extension.equals("ppsm")) {
			drawable = R.drawable.file_extension_ppsm;
		} else if (extension.equals("ppsx")) {
			drawable = R.drawable.file_extension_ppsx;
		} else if (extension.equals("ppt")) {
			drawable = R.drawable.file_extension_ppt;
		} else if (extension.equals("pptm")) {
			drawable = R.drawable.file_extension_pptm;
		} else if (extension.equals("pptx")) {
			drawable = R.drawable.file_extension_pptx;
		} else if (extension.equals("psd")) {
			drawable = R.drawable.file_extension_psd;
		} else if (extension.equals("qt")) {
			drawable = R.drawable.file_extension_qt;
		} else if (extension.equals("raf")) {
			drawable = R.drawable.file_extension_raf;
		} else if (extension.equals("rar")) {
			drawable = R.drawable.file_extension_rar;
		} else if (extension.equals("raw")) {
			drawable = R.drawable.file_extension_raw;
		} else if (extension.equals("rss")) {
			drawable = R.drawable.file_extension_rss;
		} else if (extension.equals("rtf")) {
			drawable = R.drawable.file_extension_rtf;
		} else if (extension.equals("rw2")) {
			drawable = R.drawable.file_extension_rw2;
		} else if (extension.equals("sdr")) {
			drawable = R.drawable.file_extension_sdr;
		} else if (extension.equals("skp")) {
			drawable = R.drawable.file_extension_skp;
		} else if (extension.equals("sldx")) {
			drawable = R.drawable.file_extension_sldx;
		} else if (extension.equals("smi")) {
			drawable = R.drawable.file_extension_smi;
		} else if (extension.equals("sql")) {
			drawable = R.drawable.file_extension_sql;
		} else if (extension.equals("sr2")) {
			drawable = R.drawable.file_extension_sr2;
		} else if (extension.equals("srt")) {
			drawable = R.drawable.file_extension_srt;
		} else if (extension.equals("stb")) {
			drawable = R.drawable.file_extension_stb;
		} else if (extension.equals("svg")) {
			drawable = R.drawable.file_extension_svg;
		} else if (extension.equals("swf")) {
			drawable = R.drawable.file_extension_swf;
		} else if (extension.equals("sys")) {
			drawable = R.drawable.file_extension_sys;
		} else if (extension.equals("tar")) {
			drawable = R.drawable.file_extension_tar;
		} else if (extension.equals("tgz")) {
			drawable = R.drawable.file_extension_tgz;
		} else if (extension.equals("thmx")) {
			drawable = R.drawable.file_extension_thmx;
		} else if (extension.equals("tif")) {
			drawable = R.drawable.file_extension_tif;
		} else if (extension.equals("tiff")) {
			drawable = R.drawable.file_extension_tiff;
		} else if (extension.equals("tmp")) {
			drawable = R.drawable.file_extension_tmp;
		} else if (extension.equals("torrent")) {
			drawable = R.drawable.file_extension_torrent;
		} else if (extension.equals("trm")) {
			drawable = R.drawable.file_extension_trm;
		} else if (extension.equals("ttf")) {
			drawable = R.drawable.file_extension_ttf;
		} else if (extension.equals("txt")) {
			drawable = R.drawable.file_extension_txt;
		} else if (extension.equals("url")) {
			drawable = R.drawable.file_extension_url;
		} else if (extension.equals("vbp")) {
			drawable = R.drawable.file_extension_vbp;
		} else if (extension.equals("vob")) {
			drawable = R.drawable.file_extension_vob;
		} else if (extension.equals("wav")) {
			drawable = R.drawable.file_extension_wav;
		} else if (extension.equals("wma")) {
			drawable = R.drawable.file_extension_wma;
		} else if (extension.equals("wmf")) {
			drawable = R.drawable.file_extension_wmf;
		} else if (extension.equals("wmv")) {
			drawable = R.drawable.file_extension_wmv;
		} else if (extension.equals("x3f")) {
			drawable = R.drawable.file_extension_x3f;
		} else if (extension.equals("xls")) {
			drawable = R.drawable.file_extension_xls;
		} else if (extension.equals("xlsb")) {
			drawable = R.drawable.file_extension_xlsb;
		} else if (extension.equals("xlsm")) {
			drawable = R.drawable.file_extension_xlsm;
		} else if (extension.equals("xlsx")) {
			drawable = R.drawable.file_extension_xlsx;
		} else if (extension.equals("xltm")) {
			drawable = R.drawable.file_extension_xltm;
		} else if (extension.equals("xml")) {
			drawable = R.drawable.file_extension_xml;
		} else if (extension.equals("xmp")) {
			drawable = R.drawable.file_extension_xmp;
		} else if (extension.equals("z")) {
			drawable = R.drawable.file_extension_z;
		} else if (extension.equals("zip")) {
			drawable = R.drawable.file_extension_zip;
		}
		
		return drawable;
	}
	
	/**
	 * Creates the app's working directory at Constants.DIR_FILEZOOKA along with any missing parent
	 * directories. It does nothing when the directory already exists.
	 */
	public static void createFilezookaDirectory() {
		File dir = new File(Constants.DIR_FILEZOOKA);
		
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}
	
	/**
	 * Resolves a content URI to a file-system path by reading the MediaStore DATA column from the
	 * first row the resolver returns. The finally block closes the cursor on a normal return and
	 * also when the lookup throws.
	 */
	public static String getRealPathFromURI(Context context, Uri contentUri) {
	     Cursor cursor = null;
	     try { 
	          String[] proj = { MediaStore.Images.Media.DATA };
	          cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
	          // getColumnIndexOrThrow throws IllegalArgumentException when the result has no such
	          // column, rather than returning -1.
	          int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	          cursor.moveToFirst();
	          return cursor.getString(column_index);
	     } finally {
	        if (cursor != null) {
	            cursor.close();
	        }
	     }
	}
	
	/**
	 * Reports whether the name contains any of the nine characters listed here. It returns at the
	 * first match, and an empty name yields false.
	 */
	public static boolean containsIllegalCharacters(String filename) {
	    String invalidCharacters[] = {"<", ">", ":", "\"", "\\", "/", "|", "?", "*"};

	    for (String c : invalidCharacters) {
	        if (filename.contains(c)) {
	            return true;
	        }
	    }

	    return false;
	}
	
	/**
	 * Builds a display name from the build constants. When the model already starts with the
	 * manufacturer, only the model is used, so the maker is not repeated: manufacturer "maker"
	 * with model "maker X1" gives "Android Maker X1", and model "X1" gives the same text. The
	 * prefix test is case-sensitive, so model "Maker X1" gives "Android Maker Maker X1".
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		
		String deviceName;
		
		if (model.startsWith(manufacturer)) {
			deviceName = "Android " + capitalize(model);
		} else {
			deviceName = "Android " + capitalize(manufacturer) + " " + model;
		}
		
		return deviceName;
	}
	
	/**
	 * Upper-cases only the first character and leaves the rest as given: "maker" becomes "Maker",
	 * and "mAKER" becomes "MAKER". Null or empty input gives an empty string.
	 */
	private static String capitalize(String s) {
	    if (s == null || s.length() == 0) {
	        return "";
	    }
	    char first = s.charAt(0);
	    if (Character.isUpperCase(first)) {
	        return s;
	    } else {
	        return Character.toUpperCase(first) + s.substring(1);
	    }
	} 
}
