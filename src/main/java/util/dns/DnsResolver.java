package util.dns;

import a.b.i;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class DnsResolver{

	public static List<InetAddress> resolveWithTimeout(String hostname, int time2waitInSeconds) {
		List<InetAddress> result = new ArrayList<>();
		try {
			result = (List<InetAddress>) i
					.a((Callable <List<InetAddress>>)
							() -> resolveAddressesSafely(hostname))
					.a(time2waitInSeconds, TimeUnit.SECONDS)
					.b(a.b.g.a_2.b())
					.a(a.b.g.a_2.a())
					.a(new ArrayList())
					.a();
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

		return result;
	}

	private static List<InetAddress> resolveAddresses(String hostname) throws UnknownHostException{
			List<InetAddress> list = new ArrayList<>();
			try {
				InetAddress[] all = InetAddress.getAllByName(hostname);
				list = Arrays.asList(all);
			} catch (Throwable t) {
			}
			return list;
	}

	public static OkHttpClient createDns(int timeout, TimeUnit time_unit) {
		long timeoutValue = timeout;
		OkHttpClient dns = new OkHttpClient.Builder()
				.b(timeoutValue,time_unit)
				.c(timeoutValue,time_unit)
				.d(timeoutValue,time_unit)
				// each lookup is bounded by the same timeout
				.a(t -> lookupWithTimeout(timeout, t))
			.a();
		return dns;
	}

	private static List lookupWithTimeout(int timeout, String domain) throws UnknownHostException {
		return resolveWithTimeout(domain, timeout);
	}

}
