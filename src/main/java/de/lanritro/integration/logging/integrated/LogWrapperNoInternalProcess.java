/*
 * Drops every log callback whose context's start process counts as internal by BamUtil, meaning
 * user id "999" or an "X4"/"x4" prefix. The class stays abstract, so a subclass must still be
 * created to use it.
 */
package de.lanritro.integration.logging.integrated;

import de.lanritro.Copyright;
import de.lanritro.integration.logging.integrated.bam.IntegratedBusinessLogging;
import de.lanritro.integration.logging.integrated.tech.ExecutionContext;
import de.lanritro.integration.logging.integrated.tech.IntegratedTechLogging;

@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public abstract class LogWrapperNoInternalProcess<T extends IntegratedTechLogging & IntegratedBusinessLogging>
    extends LogWrapperBase<T> {

    public LogWrapperNoInternalProcess(T delegate) {
        super(delegate);
    }

    @Override
    protected boolean shouldLog(ExecutionContext context) {
        // The start process is checked rather than the current one, so events inside a child
        // follow the root process's user.
        return !BamUtil.isInternalProcess(context.getStartProcess());
    }
}
