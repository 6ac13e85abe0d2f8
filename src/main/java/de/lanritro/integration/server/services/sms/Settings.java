/*
 * Immutable serial line parameters: port and baud come from the caller, while data bits, stop bits
 * and parity are always the fixed constants of the serial library.
 */
package de.lanritro.integration.server.services.sms;

import gnu.io.SerialPort;

/**
 * Port name and baud rate of the mobile; the line is always 8 data bits, 1 stop bit, no parity.
 * It is its own serial driver settings.
 */
class Settings {

	private final String port;

	private final int baud;

	public Settings(String port, int baud) {
		this.port = port;
		this.baud = baud;
	}

	public Settings getSerialDriverSettings() {
		return this;
	}

	public String getPort() {
		return port;
	}

	public int getBaud() {
		return baud;
	}

	public int getDataBits() {
		return SerialPort.DATABITS_8;
	}

	public int getStopBits() {
		return SerialPort.STOPBITS_1;
	}

	public int getParity() {
		return SerialPort.PARITY_NONE;
	}
}
