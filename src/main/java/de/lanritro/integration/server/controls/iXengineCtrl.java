/*
 * Extends the engine bean interface with the user, workflow name and numeric process id of the
 * run, so controls can be tracked by those values.
 */
package de.lanritro.integration.server.controls;

import de.lanritro.Copyright;
import de.lanritro.integration.engine.bean.iXengineInterface;

/**
 * Control of one engine together with the process it runs: the user, the workflow and the ID
 * under which the tables keep it.
 */
@Copyright("Copyright by Example Vendor. All rights reserved.")
public interface iXengineCtrl extends iXengineInterface {

	String getUserID();

	String getWorkflowName();

	long getPid();
}
