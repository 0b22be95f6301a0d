package util.date;

import com.vm.shadowsocks.model.Server;

import java.util.List;

public class ListUtil {

  public static StringBuilder toBuilder(List<Server> servers) {
    StringBuilder sb = new StringBuilder();
    sb.append(servers.toString());

    return sb;
  }
}
