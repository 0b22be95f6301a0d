/*
 * Resolves host names with a time limit and serves as the DNS for the OkHttp clients built here.
 * lookup runs InetAddress.getAllByName on an RxJava io thread and blocks the caller for at most
 * the given number of seconds. A timeout, error or null result all become an empty list, so lookup
 * returns a list rather than throwing.
 */
package util.dns;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class DnsResolver{

	/**
	 * Example: lookup("host", 5) blocks for about five seconds at most, and the timeout error is
	 * then replaced by an empty list.
	 */
	public static List<InetAddress> lookup(String hostname, int time2waitInSeconds) {
		List<InetAddress> result = new ArrayList<>();
		try {
			result = (List<InetAddress>) Single
					.fromCallable((Callable <List<InetAddress>>)
							() -> resolveAddressesSafely(hostname))
					.timeout(time2waitInSeconds, TimeUnit.SECONDS)
					.subscribeOn(Schedulers.io())
					.observeOn(Schedulers.computation())
					.onErrorReturnItem(new ArrayList())
					.blockingGet();
		} catch (Throwable x) {
		}
		return result;
	}

	private static List resolveAddressesSafely(String hostname) throws Exception {
		List result = null;
		try {
			result = resolveAddresses(hostname);
		} catch (Throwable x) {
		}

		// This returns null when resolveAddresses throws; fromCallable turns that null into an
		// error, which lookup replaces with an empty list.
		return result;
	}

	private static List<InetAddress> resolveAddresses(String hostname) throws UnknownHostException{
			List<InetAddress> list = new ArrayList<>();
			try {
				InetAddress[] all = InetAddress.getAllByName(hostname);
				// Arrays.asList wraps the array as a fixed-size list. If resolution fails, the
				// empty ArrayList created above is returned.
				list = Arrays.asList(all);
			} catch (Throwable t) {
			}
			return list;
	}

	/**
	 * Connect, read and write all share one timeout value, and name resolution goes through
	 * lookup, which never throws.
	 */
	public static OkHttpClient createClient(int timeout, TimeUnit timeUnit) {
		return new OkHttpClient.Builder()
				.connectTimeout(timeout,timeUnit)
				.readTimeout(timeout,timeUnit)
				.writeTimeout(timeout,timeUnit)
				// each lookup is bounded by the same timeout
				.dns(hostname -> lookupWithTimeout(timeout, hostname))
			.build();
	}

	private static List lookupWithTimeout(int timeout, String domain) throws UnknownHostException {
		return lookup(domain, timeout);
	}

}
