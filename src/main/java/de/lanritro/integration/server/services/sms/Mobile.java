/*
 * Sends text messages through a modem on a serial port using AT commands. sendWholeMessage calls
 * set to build a new SerialDriver, then connect to open the port and probe the modem, which stores
 * ASCII or PDU mode in the shared mode field. It then cuts the text into chunks of up to 156
 * characters and passes each to send, which dispatches on mode to the matching sender, and finally
 * closes the port. A failed chunk resets mode to UNKNOWN, so send refuses every later chunk and
 * the caller gets UNKNOWN back.
 */
package de.lanritro.integration.server.services.sms;

import de.lanritro.Copyright;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.logging.i18n.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class Mobile implements i_iXsms {

	// singleton instance
	public static final Mobile INSTANCE = new Mobile();

	private static final Logger LOGGER = LoggerFactory.getLogger(Mobile.class);

	private static final ResourceBundle BUNDLE = ResourceBundle
			.getInstance("de/lanritro/integration/general_bundle");

	// AT commands
	private static final String AT_OK = "OK\r";
	private static final String AT_AT = "AT\r";
	private static final String AT_ECHO_OFF = "ATE0\r";
	private static final String AT_ASCII_MODE = "AT+CMGF=1\r";
	private static final String AT_PDU_MODE = "AT+CMGF=0\r";
	private static final String AT_CHARSET_PC437 = "AT+CSCS=\"PCCP437\"\r";
	private static final String AT_SEND_MESSAGE = "AT+CMGS=\"{1}\"\r";
	private static final String AT_KEEP_LINK_OPEN = "AT+CMMS=1\r";

	// configuration modes
	private static final int UNKNOWN = 0;
	/**
	 * These codes are both the state that send dispatches on and the int result that connect and
	 * sendWholeMessage hand back to callers.
	 */
	private static final int ASCII_MODE = 1;
	private static final int PDU_MODE = 2;
	private static final int BLOCK_MODE = 3;
	private static final int AT_COMMANDS_NOT_SUPPORTED = 4;
	private static final int SERIAL_PORT_NOT_OPENED = 5;

	/**
	 * serial driver instance
	 */
	private SerialDriver serialDriver;

	/**
	 * mobile mode
	 */
	private int mode = UNKNOWN;

	/**
	 * Replaces the driver on every call; connect and disconnect use serialDriver, so this must run
	 * first.
	 */
	public void set(String port, int baud) {
		Settings settings = new Settings(port, baud);
		this.serialDriver = new SerialDriver(settings);
	}

	/**
	 * After the port opens, waits five seconds and drains pending input so stale bytes do not end
	 * up in the first reply. Exceptions are logged and turned into UNKNOWN rather than thrown.
	 */
	public synchronized int connect() {
		try {
			if (this.serialDriver.open() == true) { // port is opened

				// we give the modem a chance to initialize
				try {
					Thread.sleep(5000);
				} catch (Exception e) {
				}

				this.serialDriver.clearBuffer();

				// echo off
				this.serialDriver.send(AT_ECHO_OFF);
				LOGGER.debug("Echo off - ");
				// The reply to echo-off is read and discarded so that it does not mix into the AT
				// test reply.
				this.serialDriver.getResponse();

				// testing connection
				LOGGER.debug("Testing connection - ");

				this.serialDriver.send(AT_AT);
				// getResponse strips leading CR and LF, so a reply of "\r\nOK\r" matches exactly.
				// "ERROR\r", or an empty string after a read at end of stream, means no AT
				// support.
				if (this.serialDriver.getResponse().equalsIgnoreCase(AT_OK))
				{// mobile supports AT commands

					this.serialDriver.send(AT_ASCII_MODE);
					LOGGER.debug("Setting ASCII mode - ");
					String strMode = this.serialDriver.getResponse();

					// Any reply other than an exact OK to the text-mode command selects PDU mode.
					if (strMode.equalsIgnoreCase(AT_OK)) { // ASCII mode
						mode = ASCII_MODE;
						LOGGER.debug("Using ASCII mode.");
					} else {
						// fall back to PDU mode
						LOGGER.debug("Using PDU mode.");
						mode = PDU_MODE;
					}
				} else {
					mode = AT_COMMANDS_NOT_SUPPORTED;
				}
			}// port not opened

			else
				mode = SERIAL_PORT_NOT_OPENED;
		} // big exception

		catch (Exception e) {
			LOGGER.debug(e.getMessage(), e);
			mode = UNKNOWN;
		}
		return mode;
	}

	public synchronized void disconnect() {
		this.serialDriver.close();
	}

	/**
	 * Numbers holding a double quote or a control character are refused, since the ASCII sender
	 * places the number inside quotes in AT+CMGS. Returns true only in ASCII or PDU mode when that
	 * sender succeeds.
	 */
	public boolean send(String messageTo, String messageText) {
		if (!isValidNumber(messageTo)) {
			return false;
		}
		if (mode == UNKNOWN) {
			return false;
		} else if (mode == ASCII_MODE) {
			if (sendSMSinASCIImode(messageTo, messageText) != true) {
				return false;
			}
		} else if (mode == PDU_MODE) {
			if (sendSMSinPDUmode(messageTo, messageText) != true) {
				return false;
			}
		} else if (mode == BLOCK_MODE) {
			return false;
		} else if (mode == AT_COMMANDS_NOT_SUPPORTED) {
			return false;
		} else if (mode == SERIAL_PORT_NOT_OPENED) {
			return false;
		} else
			return false;
		return true;
	}// end send()

	@Override
	public synchronized int sendWholeMessage(String port, int baud,
			String messageTo, String messageText) {
		set(port, baud);
		mode = connect();
		switch (mode) {
		case UNKNOWN:
		case AT_COMMANDS_NOT_SUPPORTED:
			disconnect();
			return mode;
		case BLOCK_MODE:
		// If the port never opened there is nothing to close, so unlike the cases above no
		// disconnect is made.
		case SERIAL_PORT_NOT_OPENED:
			return mode;
		default:
			// split the message into parts of up to 156 characters
			StringBuilder partText = new StringBuilder(157);
			// j runs one ahead of the chunk length, so a chunk is flushed after 156 characters or
			// at the last character. Example: 400 characters are sent as 156, 156 and 88. Empty
			// text sends nothing and returns the connect mode.
			int j = 1;
			for (int i = 0; i < messageText.length(); i++) {
				partText.append(messageText.charAt(i));
				j++;
				if (j == 157 || i == messageText.length() - 1) {
					// The loop keeps going after a failure, but with mode now UNKNOWN every later
					// send returns false at once.
					if (send(messageTo, partText.toString()) != true) {
						mode = UNKNOWN;
					}
					j = 1;
					partText.setLength(0);
				}
			}// end for
			disconnect();
			return mode;
		}// end switch
	}// end sendWholeMessage()

	/**
	 * Text holding character 26 (Ctrl-Z, end of message) or 27 (ESC, cancel) is refused, because
	 * either would cut the message short at the modem.
	 */
	private synchronized boolean sendSMSinASCIImode(String messageTo,
			String messageText) {
		boolean status = true;

		if (messageText.indexOf((char) 26) >= 0
				|| messageText.indexOf((char) 27) >= 0) {
			return false;
		}

		if (messageTo.startsWith("+") == false) { // adding plus to phone
			// number
			messageTo = "+".concat(messageTo);
		}

		// Adding a line feed at each end can add two characters, so a 156-character chunk grows to
		// at most 158.
		if (messageText.startsWith("\n") == false) { // adding control
			// character 10 to
			// the beginning
			messageText = "\n".concat(messageText);
		}

		if (messageText.endsWith("\n") == false) { // adding control
			// character 10 to the end
			// of message
			messageText = messageText.concat("\n");
		}

		LOGGER.debug("Target phone number : " + messageTo);
		LOGGER.debug("Message text:" + messageText);

		try {
			LOGGER.debug("Keep link open - ");
			// Each setup reply only needs to contain OK; otherwise the method returns false before
			// sending anything.
			this.serialDriver.send(AT_KEEP_LINK_OPEN); // keep link open
			if (this.serialDriver.getResponse().indexOf(AT_OK) > -1) {
				status = true;
			} else {
				status = false;
				return status;
			}
			try {
				this.serialDriver.clearBuffer();
				LOGGER.debug("Setting char set to PC437 - ");
				this.serialDriver.send(AT_CHARSET_PC437); // charset setup
				if (this.serialDriver.getResponse().indexOf(AT_OK) > -1) {
					status = true;
				} else {
					status = false;
					return status;
				}

				// converting message
				this.serialDriver.send(substituteSymbol(AT_SEND_MESSAGE, "{1}",
						messageTo));
				// Discards the CR, LF, '>' and space prompt that AT+CMGS returns before it accepts
				// the text.
				this.serialDriver.skipBytes(4); // skip 4 bytes (CR LF > )

				// sending message
				LOGGER.debug("Sending message - ");
				this.serialDriver.send(messageText);
				// Ctrl-Z submits the text. An empty reply means the read hit end of stream and
				// counts as failure.
				this.serialDriver.send((char) 26); // ctrl+z : end of message
				String response = this.serialDriver.getResponse();
				if (response.length() != 0) {
					if (response.indexOf(AT_OK) > -1) {
						status = true;
					} else {
						status = false;
					}
				} else {
					return false;
				}

			} catch (Exception e) {
				status = false;
				LogHelper.generalError(e);
			}// exception for 2nd try

		} catch (Exception e) {
			status = false;
			LogHelper.generalError(e);
		}// exception for 1st try
		return status;
	}

	/**
	 * Only quotes and ISO control characters are refused; an empty string passes.
	 */
	private static boolean isValidNumber(String number) {
		for (int i = 0; i < number.length(); i++) {
			char c = number.charAt(i);
			if (c == '"' || Character.isISOControl(c)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Replaces every occurrence, rescanning from the start each time. Example: the send template
	 * with value "+123" becomes AT+CMGS="+123" followed by CR.
	 */
	private String substituteSymbol(String command, String symbol,
			String value) {
		StringBuilder buffer;

		while (command.indexOf(symbol) >= 0) {

			buffer = new StringBuilder(command);
			buffer.replace(command.indexOf(symbol), command.indexOf(symbol)
					+ symbol.length(), value);

			command = buffer.toString();
		}
		return command;
	}

	/**
	 * Removes the plus, switches the modem to PDU mode, builds an SMS-SUBMIT PDU as hex, announces
	 * its length with AT+CMGS, pauses, then sends the PDU followed by Ctrl-Z.
	 */
	private synchronized boolean sendSMSinPDUmode(String messageTo,
			String messageText) {
		String firstOctet;
		String dcs;
		StringBuilder buffer = new StringBuilder();
		boolean status = true;

		if (messageTo.startsWith("+")) { // removing +
			messageTo = messageTo.substring(1, messageTo.length());
		}

		LOGGER.debug("Target phone number : +" + messageTo);

		String resp;
		try {
			LOGGER.debug("Setting PDU mode - ");
			this.serialDriver.send(AT_PDU_MODE); // PDU mode
			resp = this.serialDriver.getResponse();
			if (resp.indexOf(AT_OK) > -1) {
				status = true;
			} else {
				return false;
			}

		} catch (Exception e) {
			status = false;
			LogHelper.generalError(e);
			return status;
		}

		// 158 is the longest chunk after the ASCII wrapping: 156 characters plus two line feeds.
		if (messageText.length() <= 158) {

			firstOctet = "11"; // 00010001 - validity period relative, SMS
			// SUBMIT

			dcs = "00";

			if (messageText.startsWith("\n") == false) { // adding add control
				// char 10 to the
				// beginning
				messageText = "\n".concat(messageText);
			}

			if (messageText.endsWith("\n") == false) { // adding control
				// character 10 to the end
				messageText = messageText.concat("\n");
			}

			String userData = encodeUD(messageText);

			LOGGER.debug("Message text:" + messageText);

			// raw PDU
			buffer.append("00"); // SMSC (SMS Center) - not needed
			// Fields in order: empty SMSC part ("00", the modem's default), first octet, message
			// reference 00, number length in digits, type 91 (international), swapped digits, PID
			// 00, DCS 00 (7-bit), relative validity byte, user-data length in characters, packed
			// data.
			buffer.append(firstOctet).append("00")
					.append(gimmeHexS(messageTo.length())).append("91");
			buffer.append(toNibbles(messageTo)) // destination number
					.append("00") // PID
					.append(dcs).append("AA"); // AA - validity period
			buffer.append(gimmeHexS(messageText.length()))
					.append(userData); // length, user data
			String pdu = buffer.toString();

			// AT+CMGS takes the octet count without the SMSC byte. Example: 60 hex digits give
			// (60-2)/2 = 29.
			if ((sendATsms("AT+CMGS=" + (pdu.length() - 2) / 2)) == false) {
				return false;
			}
			{
				try {
					Thread.currentThread();
					// The '>' prompt is not read here; it lands in the reply that sendPDU searches
					// for OK.
					Thread.sleep(100); // give a few moments chance to modem
				} catch (InterruptedException e) {
					LogHelper.generalError(e);
					status = false;
				}
			}
			if (sendPDU(pdu) != true) {
				return false;
			}

		} else {// msg.length>158

			LOGGER.info(BUNDLE.getString("ixsms_message_too_long"));

			status = false;
		}
		return status;
	}// end sendSMSinPDUmode

	/**
	 * Packs 7-bit characters into octets: each octet takes the remaining high bits of one
	 * character plus the low bits of the next, and every seventh step uses up a whole character
	 * through offset, so 8 characters fit in 7 octets. Characters are cut to their low 7 bits.
	 * Example: "hi" (0x68, 0x69) gives 0x68|(1<<7)=E8, then 0x69>>1=34, so "E834".
	 */
	private String encodeUD(String text) {
		int i, j, offset = 0;
		StringBuilder buffer = new StringBuilder(text.length());
		char octet, next;
		char[] chars = text.toCharArray();
		for (int k = 0; k < chars.length; k++) {
			chars[k] &= 0x7F; // keep the 7 LSB
		}
		for (i = 0; i < text.length() - 1 - offset; i++) {
			j = (i + 1) % 7;
			if (j == 0) {
				chars[i + offset] >>= 6; // remove 6 LSB
				octet = chars[i + offset];
				next = chars[i + offset + 1];
				next &= 0x007F; // remove MSB from second
				next <<= 1; // 1 bit left
				octet += next;
				buffer.append(octet);
				offset++;
			} else {
				chars[i + offset] >>= (j - 1);
				octet = chars[i + offset];
				next = chars[i + offset + 1];
				next &= (int) (Math.pow(2, j) - 1); // keep the j LSB of
				// second
				next <<= (8 - j);
				octet += next;
				buffer.append(octet);
			}
		}
		if (text.length() % 8 != 0) {
			chars[text.length() - 1] >>= ((text.length() - 1) % 8); // remove
			// lsbs
			octet = chars[text.length() - 1];
			buffer.append(octet);
		}

		String temp = buffer.toString();
		temp = ascii2hex(temp);
		return temp;
	}// end encode

	/**
	 * Example: 11 gives "0B" and 300 gives "012C".
	 */
	private String gimmeHexS(int v) {
		String temp = Integer.toHexString(v);
		if (temp.length() % 2 != 0) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("0").append(temp);
			temp = new String(buffer);
		}

		return temp.toUpperCase();
	}

	/**
	 * Pads an odd-length number with F, then swaps each pair of digits. Example: "12345" becomes
	 * "12345F" and then "2143F5".
	 */
	private String toNibbles(String x) {
		if (x.length() % 2 != 0) {
			StringBuilder buffer = new StringBuilder();
			buffer.append(x).append("F");
			x = buffer.toString();
		}

		char[] chars = x.toCharArray();
		for (int i = 0; i <= x.length() - 2; i = i + 2) {

			char c = chars[i];
			chars[i] = chars[i + 1];
			chars[i + 1] = c;
		}
		x = new String(chars);
		return x;
	}

	/**
	 * Only writes the command and never reads a reply, so it returns true unless the write throws.
	 */
	private boolean sendATsms(String value) {
		boolean status;
		try {
			value += "\r";
			LOGGER.debug("AT command : " + value);
			this.serialDriver.send(value);
			status = true;
		} catch (Exception e) {
			status = false;
			LogHelper.generalError(e);
		}
		return status;
	}

	/**
	 * Succeeds only when the reply contains OK; a read at end of stream gives an empty reply and
	 * therefore false.
	 */
	private boolean sendPDU(String PDUdata) {
		PDUdata = PDUdata + (char) 26;
		LOGGER.debug("PDU data:" + PDUdata);
		try {
			this.serialDriver.send(PDUdata);
			if (this.serialDriver.getResponse().indexOf(AT_OK) >= 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			LogHelper.generalError(e);
			return false;
		}
	}

	/**
	 * Each encodeUD octet is at most 0xFF, so one zero pad is enough for two digits per character.
	 * Example: 0x0A becomes "0A".
	 */
	private String ascii2hex(String ascii) {
		StringBuilder buffer = new StringBuilder(ascii.length() * 2);
		String temp;
		char[] chars = ascii.toCharArray();
		char c;

		for (int i = 0; i < ascii.length(); i++) {
			c = chars[i];
			temp = Integer.toHexString(c);
			if (temp.length() == 1) {
				buffer.append('0');
			}
			buffer.append(temp);
		}
		return buffer.toString().toUpperCase();
	}
}
