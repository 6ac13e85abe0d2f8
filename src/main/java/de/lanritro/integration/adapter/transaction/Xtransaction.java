/*
 * Drives the engine's user transaction from a route action: the action parameter selects begin,
 * commit or rollback, and an optional timeout applies to begin. Each outcome sets status and the
 * engine context's transaction flag. result carries the input through unchanged unless a
 * transaction call fails, in which case it holds the exception text. Parameters are read on every
 * executeAction call, after addDynParams.
 */
package de.lanritro.integration.adapter.transaction;

import de.lanritro.integration.engine.X4ModuleImpl;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.logging.MDC;
import de.lanritro.integration.logging.i18n.ResourceBundle;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.exceptions.iXconException;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresLicense(violationReaction = Reaction.Execute)
public class Xtransaction extends X4ModuleImpl {

    /**
     * Function calls: begin | commit | rollback
     *
     * Params: action, timeout (optional)
     */
    private static final long serialVersionUID = -6044357203320223969L;
    private static final Logger LOGGER = LoggerFactory.getLogger(Xtransaction.class);
    private static final ResourceBundle BUNDLE = ResourceBundle.getInstance("de/lanritro/integration/general_bundle");
    private static final String BEGIN = "begin";
    private static final String COMMIT = "commit";
    private static final String ROLLBACK = "rollback";
    private String action;


	/**
	 * Static, so a timeout parsed by one instance stays in effect for every later begin in the JVM
	 * until another timeout parameter replaces it.
	 */
	private static int Timeout = 0;

    private boolean parseParameters() {
        if (params.containsKey("action")) {
            // action is required; a missing key is logged and reported as status -1 with the input
            // as result.
            action = (String) params.get("action");

			if (params.containsKey("timeout")) {
                // A non-numeric timeout throws NumberFormatException out of executeAction.
                Timeout = Integer.parseInt((String) params.get("timeout"));
            }

            return true;
        } else {
            LOGGER.error(MessageFormat.format(BUNDLE.getString("general_action_missing_parameter"), MDC.getActionLabel(), "action"));
            return false;
        }
    }

    // status: 1 = ok, 0 = no transaction available, -1 = error
    @Override
    public void executeAction() throws iXconException {
        this.addDynParams();
        if (!this.parseParameters()) {
            status = -1;
            result = input;
            return;
        }
        result = input;

        // Only begin is matched after trimming, so " commit" with a leading space reaches the
        // unsupported branch.
        if (action.trim().equalsIgnoreCase(BEGIN)) {

            try {

				// Zero or a negative value leaves the transaction manager's default timeout in
				// place.
				if (Timeout > 0) {
                    engineCTX.getUserTX().setTransactionTimeout(Timeout);
                }

                engineCTX.getUserTX().begin();
                engineCTX.setTxFlag(true);
                status = 1;
            } catch (NullPointerException ne) {
                engineCTX.setTxFlag(false);
                status = 0;
            } catch (Exception e) {
                status = -1;
                // The flag stays: a begin that fails inside a running transaction leaves that one open for the engine to roll back.
                LogHelper.generalError(e);
                result = X4DocumentFactory.createX4Document(e.toString(), "UTF-8", null);
            }
        } else if (action.equalsIgnoreCase(COMMIT)) {
            try {
                engineCTX.getUserTX().commit();
                engineCTX.setTxFlag(false);
                status = 1;
            } catch (NullPointerException ne) {
                engineCTX.setTxFlag(false);
                status = 0;
            } catch (Exception e) {
                // Unlike a failed begin, a failed commit or rollback clears the flag.
                status = -1;
                engineCTX.setTxFlag(false);
                LogHelper.generalError(e);
                result = X4DocumentFactory.createX4Document(e.toString(), "UTF-8", null);
            }
        } else if (action.equalsIgnoreCase(ROLLBACK)) {
            try {
                engineCTX.getUserTX().rollback();
                engineCTX.setTxFlag(false);
                status = 1;
            } catch (NullPointerException ne) {
                engineCTX.setTxFlag(false);
                status = 0;
            } catch (Exception e) {
                status = -1;
                engineCTX.setTxFlag(false);
                LogHelper.generalError(e);
                result = X4DocumentFactory.createX4Document(e.toString(), "UTF-8", null);
            }
        } else {
            LOGGER.error(MessageFormat.format(BUNDLE.getString("general_unsupported_operation"), MDC.getActionLabel(), action));
            // Any other action is logged and thrown rather than reported through status.
            throw new UnsupportedOperationException("Operation [" + action + "] is not supported.");
        }
    }

    @Override
    public void cleanUp() {
    }
}
