/*
 * Finds the host's usable IPv4 addresses and picks one, caching the result in static fields shared
 * by all callers. resolveAndCheck scans the interfaces through getIpV4Addresses and sets both the
 * flag and the address array. hasValidIpv4Addresses throws until resolveAndCheck has run once.
 * getFqdn runs resolveAndCheck itself before a reverse lookup.
 */
package com.garnorio.installation;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class IpAddressHelper {
	private static Boolean hasValidIpv4Addresses=null;
	private static String[] ipAddresses=null;	

	private static List<String> getIpV4Addresses() throws IOException {
		System.out.println("Searching for valid IPv4 network addresses...");
		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
		if(interfaces==null){
			throw new IOException("Could not detect any network interfaces!");
		}

		ArrayList<String> ipAddresses=new ArrayList<String>();
		while(interfaces.hasMoreElements()){
			NetworkInterface networkInterface = interfaces.nextElement();

			byte[] hardwareAddress = networkInterface.getHardwareAddress();

			// Loopback, virtual and down interfaces are rejected, as are interfaces with an invalid
			// hardware address (null or 0's hardware address).
			if(!networkInterface.isLoopback() && !networkInterface.isVirtual() && networkInterface.isUp() && !isInvalidAddr(hardwareAddress)){
				Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
				while(inetAddresses.hasMoreElements()){
					InetAddress inetAddress = inetAddresses.nextElement();

					if(inetAddress instanceof Inet4Address){
						String ipAddress = inetAddress.getHostAddress();
						System.out.println("Found IPv4 Address: " + ipAddress);

						ipAddresses.add(ipAddress);
					}
				}
			}
		}

		System.out.println("Found " + ipAddresses.size() + " IPv4 network addresses.");

		return ipAddresses;
	}

	/**
	 * Null or empty is invalid, and fewer than six bytes is accepted. Otherwise only an address
	 * whose first six bytes are all zero is rejected: 00:00:00:00:00:00 fails, 00:00:00:00:00:01
	 * passes.
	 */
	private static boolean isInvalidAddr(byte[] hardwareAddress) {
		if (hardwareAddress == null || hardwareAddress.length <= 0) {
			return true;
		}

		if (hardwareAddress.length < 6) {
			return false;
		}

		boolean reject = true;

		for (int i = 0; i < 6; i++) {
			reject &= (hardwareAddress[i] == 0);
		}

		return reject;
	}

	/**
	 * 
	 * @param selectedIpAddress from properties file
	 * @return If param selectedIpAddress contains a valid, externally reachable ip address, return it - else return the first available ip address.
	 */
	public static String resolveAndCheck(String selectedIpAddress) {

		// Set before the search so that a non-empty scan leaves it true; the empty and exception
		// paths set it false.
		hasValidIpv4Addresses=true;

		try {
			List<String> ipAddressesList = getIpV4Addresses();

			if(ipAddressesList.size()==0){
				hasValidIpv4Addresses=false;
			}
			else{
				// The array is replaced only when addresses are found. After an empty or failed
				// scan, getIpAddresses still returns an earlier result, or null if there was none.
				ipAddresses = ipAddressesList.toArray(new String[ipAddressesList.size()]);
				if(selectedIpAddress.isEmpty() || !ipAddressesList.contains(selectedIpAddress)){
					// take the first one if it can not be resolved from the props
					selectedIpAddress = ipAddresses[0];
				}
			}
		} catch (IOException e) {
			hasValidIpv4Addresses=false;
		}

		if(!hasValidIpv4Addresses){
			System.out.println("Valid IPv4 ip address required!");
			selectedIpAddress = "";
		}

		return selectedIpAddress;
	}

	public static boolean hasValidIpv4Addresses() {
		if(hasValidIpv4Addresses==null){
			throw new RuntimeException("Need to call resolveAndCheck first!");
		}
		return hasValidIpv4Addresses;
	}

	public static String[] getIpAddresses(){
		return ipAddresses;
	}

	public static String getFqdn(String currentIpAddress) throws IOException {
		// A string with at least two dots that is not a dotted quad, like host.example.com, is
		// taken as a name and returned as is. Anything else, including a single-label name, goes
		// through resolveAndCheck and may be replaced by the first local address.
		if(!currentIpAddress.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}") && currentIpAddress.matches(".*\\..*\\..*")){
			System.out.println(currentIpAddress + " resembles FQDN already. No mapping done.");
			return currentIpAddress;
		}

		String selectedIpAddress = resolveAndCheck(currentIpAddress);
		if(selectedIpAddress.isEmpty()){
			throw new IOException("Could not resolve " + currentIpAddress + " as externally available ip address!");
		}

		InetAddress inetAddress = InetAddress.getByName(selectedIpAddress);

		// getCanonicalHostName returns the address text itself when the reverse lookup finds no
		// name.
		String fqdn = inetAddress.getCanonicalHostName();
		System.out.println(currentIpAddress + " mapped to " + fqdn);
		return fqdn;
	}
}
