/*
 * Maps the "ack_mode" parameter to a JMS session acknowledge mode: "CLIENT_ACKNOWLEDGE" in any
 * letter case gives client acknowledgement, while anything else, including missing, blank or
 * padded with spaces, gives AUTO_ACKNOWLEDGE.
 */
package de.lanritro.integration.adapter.jms;

import java.util.Map;

import javax.jms.Session;

public class AcknowledgeModeReader {
	
	public static int read(Map<String, Object> params) {
		String s = (String) params.get("ack_mode");

		if(s == null || s.trim().length() < 1)
			return Session.AUTO_ACKNOWLEDGE;

		if(s.equalsIgnoreCase("CLIENT_ACKNOWLEDGE"))
			return Session.CLIENT_ACKNOWLEDGE;

		return Session.AUTO_ACKNOWLEDGE;
	}


	public static boolean isClientAck(Map<String, Object> params) {
		return read(params) == Session.CLIENT_ACKNOWLEDGE;
	}
}
