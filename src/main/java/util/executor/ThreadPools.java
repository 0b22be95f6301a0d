/*
 * Keeps one ThreadPoolExecutor per key in a static map, creating it on the first request and
 * returning it afterwards. getPool derives the sizes and delegates to createPool. shutdownPool
 * shuts an executor down and drops the key's entry, so a later getPool builds a fresh pool.
 */
package util.executor;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import util.android.ToolboxLog;

public class ThreadPools {

  private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
  private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
  private static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;
  private static final int POOL_LIMIT = MAX_POOL_SIZE * 2;

  private static HashMap<String, ThreadPoolExecutor> pools = new HashMap<>();

  public static ThreadPoolExecutor getPool(String key, int core) {
    // With core 4 this gives 5 threads and a queue of 6; with core 0 the queue length is 0, which
    // LinkedBlockingQueue rejects with IllegalArgumentException.
    int maxThreads = core + 1;
    int queueLength = (int) (core * 1.5);
    return createPool(key, core, maxThreads, queueLength, 1);
  }

  private static synchronized ThreadPoolExecutor createPool(String key, int core, int maxThreads,
                                               int queueLength, long keepAliveS) {
    // A key already in the map returns its existing pool and ignores the sizes passed now;
    // synchronization keeps two callers from creating two pools for one key.
    ThreadPoolExecutor res = pools.get(key);
    if (res == null) {
      res = new ThreadPoolExecutor(core, maxThreads, keepAliveS, TimeUnit.SECONDS,
          new LinkedBlockingQueue<Runnable>(queueLength), Executors.defaultThreadFactory());
      // Idle threads, core ones included, end after the one-second keep-alive.
      res.allowCoreThreadTimeOut(true);
      pools.put(key, res);
    }

    ToolboxLog.info("ThreadPoolUtil", "getThreadPool, size=" + pools.size() + ", key=" + key
        + ", res=" + res);

    return res;
  }

  public static synchronized void shutdownPool(String key, ThreadPoolExecutor executor) {
    try {
      if (executor != null) {
        executor.shutdown();
      }

      if (pools.containsKey(key)) {
        ThreadPoolExecutor res = pools.remove(key);
        ToolboxLog.info("ThreadPoolUtil", "shutdownThreadPool, size=" + pools.size() + ", removed=" + res);
      }
    } catch (Throwable t) {
      t.printStackTrace();
      ToolboxLog.error("ThreadPoolUtil", "shutdownThreadPool, Throwable=" + t);
    }
  }
}
