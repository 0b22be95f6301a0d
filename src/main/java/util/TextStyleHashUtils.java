/*
 * Provides two kinds of helpers. One kind styles text by finding the first occurrence of each
 * given section in a SpannableStringBuilder and attaching a color or absolute-size span over it.
 * The other turns an MD5 digest of a string or byte array into lowercase hex. The String overloads
 * wrap the message in a new builder and delegate to the builder versions, which mutate and return
 * the same builder they were given.
 */
package util;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TextStyleHashUtils {

    /**
     * Colors only the first occurrence of each section; for "Pay 5 now" and section "5", indexOf
     * gives 4, so the span covers [4, 5).
     */
    public static SpannableStringBuilder applyColorSpans(SpannableStringBuilder builder,
                                                         int color,
                                                         String... sections) {
        // The try encloses the whole loop, so a throw on one section silently skips every later
        // section while earlier spans stay applied.
        try {
            if (sections != null && sections.length > 0) {
                for (int i = 0; i < sections.length; i++) {
                    String section = sections[i];
                    // The builder is converted to a String on each iteration, and sections that do
                    // not occur are skipped.
                    int start = builder.toString().indexOf(section);
                    if (start < 0) {
                        continue;
                    }
                    int end = start + section.length();
                    builder.setSpan(new
                            ForegroundColorSpan(color), start, end, Spannable
                            .SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        } catch (Throwable e) {

        }
        return builder;
    }

    public static SpannableStringBuilder applyColorSpans(String message,
                                                         int color,
                                                         String... sections) {
        // Wraps the message in a new builder, so the returned object is fresh and the input string
        // is left as is.
        SpannableStringBuilder builder = new SpannableStringBuilder(message);
        return applyColorSpans(builder, color, sections);
    }

    /**
     * Null or empty input returns "" without hashing. Otherwise the digest's 16 bytes become 32
     * lowercase hex characters.
     */
    public static String md5Hex(String in) {
        if (TextUtils.isEmpty(in)) {
            return "";
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so the same text hashes differently if
            // the encoding differs.
            byte[] byteArray = md5.digest(in.getBytes());

            StringBuilder md5StrBuff = new StringBuilder();
            for (byte b : byteArray) {
                // Masking with 0xFF maps a signed byte into 0 to 255, so byte -1 becomes 255,
                // written "ff". Byte 10 gives "a", which is padded to "0a" so every byte takes two
                // digits.
                String hex = Integer.toHexString(0xFF & b);
                if (hex.length() == 1) {
                    hex = "0" + hex;
                }
                md5StrBuff.append(hex);
            }
            return md5StrBuff.toString();
        } catch (NoSuchAlgorithmException e) {

        }
        // Reached only when MD5 is unavailable, in which case an empty string is returned.
        return "";
    }

    /**
     * Performs the same hex encoding as the String overload but has no empty-input shortcut. If
     * MD5 is unavailable, the stack trace is printed and "" is returned.
     */
    public static String md5Hex(byte[] bytes) {
        StringBuffer hexString = new StringBuffer();
        try {
            MessageDigest algorithm = MessageDigest.getInstance("MD5");
            algorithm.reset();
            algorithm.update(bytes);
            byte messageDigest[] = algorithm.digest();

            for (int i = 0; i < messageDigest.length; i++) {
                // Single-digit hex values get a leading zero, so the output always has two
                // characters per digest byte.
                if (Integer.toHexString(0xFF & messageDigest[i]).length() == 1) {
                    hexString.append("0").append(Integer.toHexString(0xFF & messageDigest[i]));
                } else {
                    hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
                }
            }

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hexString.toString();
    }


    /**
     * Mirrors applyColorSpans but attaches an AbsoluteSizeSpan, whose single-argument form treats
     * size as pixels, to the first occurrence of each section. It has the same skip-on-missing
     * rule and the same loop-wide swallowing of errors.
     */
    public static SpannableStringBuilder applySizeSpans(SpannableStringBuilder builder,
                                                        int size,
                                                        String... sections) {
        try {
            if (sections != null && sections.length > 0) {
                for (int i = 0; i < sections.length; i++) {
                    String section = sections[i];
                    int start = builder.toString().indexOf(section);
                    if (start < 0) {
                        continue;
                    }
                    int end = start + section.length();
                    builder.setSpan(new
                            AbsoluteSizeSpan(size), start, end, Spannable
                            .SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        } catch (Throwable e) {

        }
        return builder;
    }

    public static SpannableStringBuilder applySizeSpans(String message,
                                                        int size,
                                                        String... sections) {
        // Wraps the message in a new builder before delegating, so callers receive a fresh builder
        // carrying the size spans.
        SpannableStringBuilder builder = new SpannableStringBuilder(message);
        return applySizeSpans(builder, size, sections);
    }
}
