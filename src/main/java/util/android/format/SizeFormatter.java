/*
 * Static helpers that turn byte counts and timestamps into text: kilobyte conversion by integer
 * division or multiplication by 1024, Android's own file size formatting, a base-1024 human
 * readable size, and date formatting with a pattern the caller supplies.
 */
package util.android.format;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.Formatter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SizeFormatter {
	public static final long toKilobytes(long bytes){
		// Integer division truncates, so 1023 bytes gives 0 and 2047 gives 1.
		return bytes/1024;
	}
	public static final long kilobytesToBytes(long kilobytes){
		return kilobytes * 1024;
	}
	
	public static String formatFileSize(Context context, long size) {
		return Formatter.formatFileSize(context, size);
	}

	@SuppressLint("DefaultLocale")
	public static String humanReadableSize(long size){ 

		String resultBuffer = "";
		if( size < 1024 )
        {
                resultBuffer = size + " B";
        }else
        {
                double number = size;
                // The unit index is the whole part of log base 1024 of the size, so 1536 gives
                // index 1. That selects 'K' and prints 1536 / 1024 as "1.5 KB".
                int unitIndex = (int) (Math.log(number) / Math.log(1024));
                char unitChar = ("KMGTPE").charAt(unitIndex - 1);
                resultBuffer = String.format("%.1f %sB", (number / Math.pow(1024, unitIndex)), unitChar);
        }

        return resultBuffer;
	}
	public static String formatDate(long timestamp, String format) {
		// A new SimpleDateFormat is built on each call, using the default locale and time zone.
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(new Date(timestamp));
	}
}
