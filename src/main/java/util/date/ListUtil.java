/*
 * Returns a new builder holding the list's toString() text.
 */
package util.date;

import java.util.List;

public class ListUtil {

  public static StringBuilder toBuilder(List<?> servers) {
    StringBuilder sb = new StringBuilder();
    sb.append(servers.toString());

    return sb;
  }
}
