/*
 * Turns a socket address into a host string by dropping a leading slash and the trailing port.
 */
package jsa.aio.utils;

import java.net.SocketAddress;

/**
 * IP工具类
 */
public class IpUtil {
	public static String ipToString(SocketAddress address) {
		if (address == null)
			return "";
		String t = address.toString();
		if (t.indexOf("/") >= 0)
			t = t.substring(1);
		// lastIndexOf keeps IPv6 colons: "/::1:8080" gives "::1".
		int i = t.lastIndexOf(":");
		if (i > 0)
			t = t.substring(0, i);
		return t;
	}
	
	public static void main(String[] args) {
		String t = "/4234.35.53.535:3434";
		if (t.indexOf("/") >= 0)
			t = t.substring(1);
		int i = t.indexOf(":");
		if (i > 0)
			t = t.substring(0, i);
		System.out.print(t);
	}
}
