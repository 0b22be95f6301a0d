/*
 * Replaces each line-feed character with a space; null input returns null, and carriage returns
 * stay.
 */
package util.text;

public class TextUtil {

  public static String replaceNewlines(String content) {
    String newContent = null;
    try {
      if (content != null) {
        newContent = content.replaceAll("\n", " ");
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }

    return newContent;
  }
}
