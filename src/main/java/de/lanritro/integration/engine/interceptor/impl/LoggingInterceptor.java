/*
 * Wraps a module's execution with logging: it fills the logging MDC with workflow name, user id,
 * action id, label and module name, runs the chain and times it. It then logs the elapsed
 * milliseconds with the module name to a statistics logger, followed by the result's encoding and
 * MIME type, or the status when the result is null. setParameters also fills the MDC. The
 * decorated module must be an X4ModuleImpl; otherwise the casts throw ClassCastException.
 */
package de.lanritro.integration.engine.interceptor.impl;

import de.lanritro.integration.engine.X4Module;
import de.lanritro.integration.engine.X4ModuleImpl;
import de.lanritro.integration.engine.context.api.ThreadLocalFacadeForContext;
import de.lanritro.integration.engine.interceptor.api.ExecutionStepInterceptorBase;
import de.lanritro.integration.logging.MDC;
import de.lanritro.integration.logging.i18n.ResourceBundle;
import de.lanritro.integration.util.exceptions.iXconException;
import de.lanritro.integration.util.x4documents.X4Document;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingInterceptor extends ExecutionStepInterceptorBase {

	private static final long serialVersionUID = 2901880950168813447L;

	private static final Logger LOGGER_STATISTICS = LoggerFactory.getLogger("de.lanritro.integration.engine.statistics");
	private static final ResourceBundle BUNDLE = ResourceBundle.getInstance("de/lanritro/integration/general_bundle");
	private final static Logger LOGGER = LoggerFactory.getLogger(LoggingInterceptor.class);


	public LoggingInterceptor(X4Module module) {
		super(module);
	}

	@Override
	public void execute() throws iXconException {
		long action_time = System.currentTimeMillis();
		setMDCParameters();
		super.execute();
		// The message is the bundle text followed by the elapsed time and the module name, e.g. 42
		// ms for module "m" gives the text then "42:m".
		LOGGER_STATISTICS.debug(BUNDLE.getString("ixengine_action_time")
				+ (System.currentTimeMillis() - action_time) + ":"+((X4ModuleImpl)this.getDecoratedX4Module()).getModuleName());
		X4Document x4doc = getResult();
		if (x4doc == null) {
			LOGGER.debug("Returned document is null, status: " + getStatus());
		} else {
			LOGGER.debug("Returned document encoding: "
					+ x4doc.getEncoding()
					+ ", mime type: "
					+ x4doc.getMimeType());
		}
		// Only the three action entries are removed; workflow name and user id stay in the
		// thread's MDC.
		removeMDCParameters();
	}

	@Override
	public boolean setParameters(Map params) {
		// The entries set here are not removed by this method.
		setMDCParameters();
		return super.setParameters(params);
	}

	private void setMDCParameters() {
		// With no context object on the thread, workflow name and user id are left as they were
		// and only the action entries are set.
		if (ThreadLocalFacadeForContext.getContextObject() != null) {
			MDC.setWorkflowName(ThreadLocalFacadeForContext.getContextObject()
					.getWorkflowName());
			MDC.setUserId(ThreadLocalFacadeForContext.getContextObject()
					.getUserId());
		}
		MDC.setActionId("" + ((X4ModuleImpl)this.getDecoratedX4Module()).getActionID());
		MDC.setActionLabel(((X4ModuleImpl)this.getDecoratedX4Module()).getLabel());
		MDC.setModuleId(((X4ModuleImpl)this.getDecoratedX4Module()).getModuleName());
	}

	private void removeMDCParameters() {
		MDC.removeActionLabel();
		MDC.removeActionId();
		MDC.removeModuleId();
	}

}
