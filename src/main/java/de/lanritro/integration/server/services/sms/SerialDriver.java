package de.lanritro.integration.server.services.sms;

import de.lanritro.Copyright;
import de.lanritro.integration.logging.i18n.ResourceBundle;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
class SerialDriver implements SerialPortEventListener {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(SerialDriver.class);

	private static final ResourceBundle BUNDLE = ResourceBundle
			.getInstance("de/lanritro/integration/general_bundle");

	/**
	 * receive timeout in milliseconds
	 */
	private static final int RECV_TIMEOUT = 1000 * 10;

	/**
	 * communication buffer size
	 */
	private static final int COMM_BUFFER_SIZE = 2048;

	/**
	 * delay in milliseconds before sending each char
	 */
	private static final int DELAY_BETWEEN_CHARS = 100;

	/**
	 * Settings
	 */
	private final Settings settings;

	/**
	 * serial port identifier
	 */
	private CommPortIdentifier portId;

	/**
	 * serial port
	 */
	private SerialPort serialPort;

	/**
	 * maintain inbox
	 */
	private InputStream inStream;

	/**
	 * handle outbox
	 */
	private OutputStream outStream;

	/**
	 * Creates a new serial driver object.
	 * @param settings settings
	 */
	public SerialDriver(Settings settings) {
		this.settings = settings;
	}

	/**
	 * search desired port in commportidentifier list and open
	 * 
	 * @return true if port is successfully found and prepared, else false
	 * @throws Exception
	 *             for unsupported comm operation, portinuse, noSuchPort
	 */
	public boolean open() throws Exception {
		boolean result = false;

		Enumeration<?> portList = CommPortIdentifier.getPortIdentifiers();

		// Opens the serial port whose name matches case-insensitively; returns false if none
		// matches. portId is left at the last port listed.
		while (portList.hasMoreElements()) {
			this.portId = (CommPortIdentifier) portList.nextElement();
			if ((this.portId.getPortType() == CommPortIdentifier.PORT_SERIAL)
					&& (this.portId.getName().equalsIgnoreCase(this.settings
							.getSerialDriverSettings().getPort()))) {
				// Waits up to 1000 ms for another owner to release the port before open throws.
				this.serialPort = (SerialPort) this.portId.open(
						"iXcon-iXroute-SMS", 1000);
				this.inStream = this.serialPort.getInputStream();
				this.outStream = this.serialPort.getOutputStream();
				this.serialPort.notifyOnDataAvailable(true);
				this.serialPort.notifyOnOutputEmpty(true);
				this.serialPort.notifyOnBreakInterrupt(true);
				this.serialPort.notifyOnFramingError(true);
				this.serialPort.notifyOnOverrunError(true);
				this.serialPort.notifyOnParityError(true);

				this.serialPort
						.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
				// The listener only logs line errors; replies are read by polling the input
				// stream.
				this.serialPort.addEventListener(this);
				this.serialPort.setSerialPortParams(
						this.settings.getSerialDriverSettings().getBaud(),
						this.settings.getSerialDriverSettings().getDataBits(),
						this.settings.getSerialDriverSettings().getStopBits(),
						this.settings.getSerialDriverSettings().getParity());
				this.serialPort.setInputBufferSize(COMM_BUFFER_SIZE);
				this.serialPort.setOutputBufferSize(COMM_BUFFER_SIZE);
				// Bounds each blocking read, so a silent modem ends getResponse after about 10 s
				// with an empty reply instead of hanging.
				this.serialPort.enableReceiveTimeout(RECV_TIMEOUT);

				result = true;
			}
		}
		return result;
	}

	/**
	 * close serial port
	 */
	public void close() {

		try {
			// Also swallows the failure when the port was never opened and serialPort is null.
			this.serialPort.close();
		} catch (Exception e) {
		}
	}

	/**
	 * deal with comm event listener -> serial port listener
	 * 
	 * @param event
	 *            the serial port event
	 */
	public void serialEvent(SerialPortEvent event) {

		// Data-available and output-empty events are ignored.
		switch (event.getEventType()) {
		case SerialPortEvent.OE:

			LOGGER.error(BUNDLE.getString("ixsms_overrun_error"));
			break;

		case SerialPortEvent.PE:

			LOGGER.error(BUNDLE.getString("ixsms_parity_error"));
			break;

		case SerialPortEvent.FE:

			LOGGER.error(BUNDLE.getString("ixsms_framing_error"));
			break;
		}
	}

	/**
	 * clear hyperterminal style buffer
	 * 
	 * @throws IOException
	 *             io-issues
	 */
	public void clearBuffer() throws IOException {

		// Drains only bytes already received; it does not wait for more.
		while (this.dataAvailable() == true) {
			this.inStream.read();
		}
	}

	/**
	 * send a string char by char over the wire, waiting before each char
	 * 
	 * @param s
	 *            string
	 * @throws IOException
	 *             io-issues
	 */
	public void send(String s) throws IOException {

		for (int i = 0; i < s.length(); i++) {
			try {
				// At 100 ms per character, a 10-character command takes at least a second and a
				// 160-character text 16 s.
				Thread.sleep(DELAY_BETWEEN_CHARS);
			} catch (Exception e) {
				// just ignore it
			}
			// The byte cast keeps the low eight bits, so characters above 0xFF are sent truncated.
			this.outStream.write((byte) ((int) s.charAt(i)));
			this.outStream.flush();
		}
	}

	/**
	 * send a single character over the wire
	 * 
	 * @param c
	 *            character
	 * @throws IOException
	 *             io-issues
	 */
	public void send(char c) throws IOException {

		// No delay, so Ctrl+Z follows the text at once.
		this.outStream.write((byte) ((int) c));
		this.outStream.flush();
	}

	/**
	 * skip n bytes from response, stopping early at end of stream
	 * 
	 * @param numOfBytes
	 *            amount of bytes to be skipped.
	 * @throws IOException
	 *             io-issues
	 */
	public void skipBytes(int numOfBytes) throws IOException {

		int c;

		for (int count = 0; count < numOfBytes; count++) {

			c = this.inStream.read();

			if (c == -1) {
				break;
			}
		}
	}

	/**
	 * check if there is anything in the buffer
	 * 
	 * @return true if so, else false
	 * @throws IOException
	 *             io-issues
	 */
	public boolean dataAvailable() throws IOException {
		return (this.inStream.available() > 0) ? true : false;
	}

	/**
	 * read the response char by char from the inbox
	 * 
	 * stops when one of the following is satisfied:
	 * 
	 * - nothing more can be read (the response is then empty)
	 * 
	 * - "OK\r" has been received
	 * 
	 * - "ERROR" and a '\r' have been received
	 * 
	 * leading '\r' and '\n' are removed from the response
	 * 
	 * @return the response value
	 * @throws IOException
	 *             io-issues
	 */
	public String getResponse() throws IOException {
		StringBuilder buffer = new StringBuilder(256);
		int c;

		do {
			c = this.inStream.read();

			// End of stream or timeout discards any partial reply, so callers see an empty string.
			if (c == -1) {

				buffer.delete(0, buffer.length());
				break;
			}

			// The loop stops at "OK\r", or once "ERROR" is present and a '\r' appears anywhere in
			// the buffer, even before ERROR.
			buffer.append((char) c);

		} while (!((buffer.toString().indexOf("OK\r")) > -1)
				&& !((buffer.toString().indexOf("ERROR") > -1) && (buffer
						.toString().indexOf('\r') > -1)));

		// Removing leading CR and LF lets callers compare a "\r\nOK\r" reply with "OK\r".
		while (buffer.length() > 0
				&& (buffer.charAt(0) == '\r' || buffer.charAt(0) == '\n')) {
			buffer.delete(0, 1);
		}

		return buffer.toString();
	}
}
