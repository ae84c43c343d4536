package com.calvetro.pipelineCommander;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.StringJoiner;

public class ActivationHardware {

	/**
	 * The hardware (MAC) address of the first network interface that is up, is not the loopback
	 * and has one, as "XX-XX-XX-XX-XX-XX"; "" when there is none.
	 */
	public static String getActiveHardwareAddress() throws SocketException {
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			byte[] mac = ni.getHardwareAddress();
			if (ni.isUp() && !ni.isLoopback() && mac != null && mac.length > 0) {
				StringJoiner address = new StringJoiner("-");
				for (byte b : mac)
					address.add(String.format("%02X", b));
				return address.toString();
			}
		}
		return "";
	}
}
