/*
 * Builds an engine control around an engine instance that needs no EJB container, logging each
 * step at debug level.
 */
package de.lanritro.integration.server.factory.ejb;

import de.lanritro.Copyright;
import de.lanritro.integration.engine.bean.iXengineNoEJB;
import de.lanritro.integration.server.controls.iXengineCtrl;
import de.lanritro.integration.server.controls.iXengineCtrlImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright("Copyright by Example Vendor. All rights reserved.")
public class EJBFactory {

	private static final Logger LOGGER = LoggerFactory.getLogger(EJBFactory.class);

	private EJBFactory() {
	}

	public static iXengineCtrl getEngineControl() {
		iXengineCtrl ectrl = null;


		try {
			LOGGER.debug("Creating iXengineCtrlNoEJB");
			ectrl = new iXengineCtrlImpl(new iXengineNoEJB());
			LOGGER.debug("EngineControl Created");
		}catch (Throwable t) {
			LOGGER.error(t.getMessage(),t);
		}
		return ectrl;
	}

}
