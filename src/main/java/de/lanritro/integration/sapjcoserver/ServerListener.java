/*
 * Logs errors, exceptions and state changes reported by a JCo server. Errors and exceptions both
 * go to the shared general error helper. State changes become one info line that names the server
 * and lists the flags set in the old and new state masks.
 */
package de.lanritro.integration.sapjcoserver;

import com.sap.mw.jco.JCO;

import de.lanritro.integration.logging.LogHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Listener implements the listener for errors and state changes of the JCo
 * Server and logs the events accordingly.
 */
public class ServerListener implements JCO.ServerErrorListener, JCO.ServerExceptionListener, JCO.ServerStateChangedListener
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ServerListener.class);
	/**
	 * Key of the server property whose value is appended directly after the program id, with no
	 * separator.
	 */
	public static final String JCOSERVER_SECONDARY_PROGID_PROP = "x4.jcoserver.id";

	public void serverErrorOccurred(JCO.Server server, java.lang.Error e)
	{
		// Fehler ausgeben
		LogHelper.generalError(e);
	}


	public void serverExceptionOccurred(JCO.Server server, java.lang.Exception e)
	{
		LogHelper.generalError(e);
	}


	public void serverStateChangeOccurred(JCO.Server server, int old_state, int new_state)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Server " + server.getProgID() + server.getProperty(JCOSERVER_SECONDARY_PROGID_PROP)
				+ " changed state from [");
		// state bits: 1 stopped, 2 started, 8 listening, 0x20 transaction, 4 busy
		if ((old_state & 1) != 0)
			sb.append(" STOPPED ");
		if ((old_state & 2) != 0)
			sb.append(" STARTED ");
		if ((old_state & 8) != 0)
			sb.append(" LISTENING ");
		if ((old_state & 0x20) != 0)
			sb.append(" TRANSACTION ");
		if ((old_state & 4) != 0)
			sb.append(" BUSY ");
		// Each set flag adds its padded name, checked in the order above, so BUSY comes last. For
		// example, old_state 0x0A gives "[ STARTED  LISTENING ]". Bits outside these five add
		// nothing.
		sb.append("] to [");
		if ((new_state & 1) != 0)
			sb.append(" STOPPED ");
		if ((new_state & 2) != 0)
			sb.append(" STARTED ");
		if ((new_state & 8) != 0)
			sb.append(" LISTENING ");
		if ((new_state & 0x20) != 0)
			sb.append(" TRANSACTION ");
		if ((new_state & 4) != 0)
			sb.append(" BUSY ");
		sb.append("]");
		LOGGER.info(sb.toString());
	}
}
