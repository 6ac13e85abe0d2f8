/*
 * Decorates one delegate that handles both technical and business logging, forwarding each
 * callback only when shouldLog accepts its execution context. Subclasses decide the filter by
 * implementing shouldLog. Most callbacks pass their info object itself as the context.
 * Child-process callbacks instead use the parent's current action's context, and savepoint
 * callbacks use the next action's context. A rejected callback is dropped silently; nothing is
 * queued or reported.
 */
package de.lanritro.integration.logging.integrated;

import de.lanritro.Copyright;
import de.lanritro.integration.logging.integrated.bam.BusinessLogData;
import de.lanritro.integration.logging.integrated.bam.BusinessLogMessage;
import de.lanritro.integration.logging.integrated.bam.BusinessLogStatus;
import de.lanritro.integration.logging.integrated.bam.IntegratedBusinessLogging;
import de.lanritro.integration.logging.integrated.savepoints.SavepointInfo;
import de.lanritro.integration.logging.integrated.tech.AdapterStartInfo;
import de.lanritro.integration.logging.integrated.tech.AdapterStopInfo;
import de.lanritro.integration.logging.integrated.tech.ChildProcessStartInfo;
import de.lanritro.integration.logging.integrated.tech.ChildProcessStopInfo;
import de.lanritro.integration.logging.integrated.tech.ExecutionContext;
import de.lanritro.integration.logging.integrated.tech.IntegratedTechLogging;
import de.lanritro.integration.logging.integrated.tech.ProcessStartInfo;
import de.lanritro.integration.logging.integrated.tech.ProcessStopInfo;

@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public abstract class LogWrapperBase<T extends IntegratedTechLogging & IntegratedBusinessLogging>
    implements IntegratedTechLogging, IntegratedBusinessLogging {

    /**
     * The intersection bound lets this single reference serve both interfaces this class
     * implements.
     */
    private final T delegate;

    public LogWrapperBase(T delegate) {
        this.delegate = delegate;
    }

    /**
     * Called once per callback before anything is forwarded; returning false drops that event.
     */
    protected abstract boolean shouldLog(ExecutionContext context);

    @Override
    public void processStarted(ProcessStartInfo info) {
        // The info object itself serves as the ExecutionContext, so the filter sees the process it
        // describes.
        if (shouldLog(info)) {
            delegate.processStarted(info);
        }
    }

    @Override
    public void processFinished(ProcessStopInfo info) {
        if (shouldLog(info)) {
            delegate.processFinished(info);
        }
    }

    @Override
    public void processSuspended(ProcessStopInfo info) {
        if (shouldLog(info)) {
            delegate.processSuspended(info);
        }
    }

    @Override
    public void processResumed(ProcessStartInfo info) {
        if (shouldLog(info)) {
            delegate.processResumed(info);
        }
    }

    @Override
    public void processAborted(ProcessStopInfo info) {
        if (shouldLog(info)) {
            delegate.processAborted(info);
        }
    }

    @Override
    public void childProcessStarted(ChildProcessStartInfo info) {
        // Filters on the parent's context, so a child start is kept or dropped according to the
        // process that launched it.
        if (shouldLog(info.getParentCurrentAction().getExecutionContext())) {
            delegate.childProcessStarted(info);
        }
    }

    @Override
    public void childProcessStartedAsynchron(ChildProcessStartInfo info) {
        // The asynchronous start uses the same parent-based check as the synchronous one.
        if (shouldLog(info.getParentCurrentAction().getExecutionContext())) {
            delegate.childProcessStartedAsynchron(info);
        }
    }

    @Override
    public void childProcessReturned(ChildProcessStopInfo info) {
        // The return of a child is judged by the parent, matching the start callbacks.
        if (shouldLog(info.getParentCurrentAction().getExecutionContext())) {
            delegate.childProcessReturned(info);
        }
    }

    @Override
    public void savepointCreated(SavepointInfo info) {
        // Savepoints are judged by the context of the action that follows them.
        if (shouldLog(info.getNextAction().getExecutionContext())) {
            delegate.savepointCreated(info);
        }
    }

    @Override
    public void savepointResumed(SavepointInfo info) {
        // Resuming uses the same next-action context as creation, so both calls get the same
        // decision.
        if (shouldLog(info.getNextAction().getExecutionContext())) {
            delegate.savepointResumed(info);
        }
    }

    @Override
    public void adapterStarted(AdapterStartInfo info) {
        if (shouldLog(info)) {
            delegate.adapterStarted(info);
        }
    }

    @Override
    public void adapterStopped(AdapterStopInfo info) {
        if (shouldLog(info)) {
            delegate.adapterStopped(info);
        }
    }

    @Override
    public void recordData(BusinessLogData info) {
        // Business callbacks use the info object as context, like the process callbacks.
        if (shouldLog(info)) {
            delegate.recordData(info);
        }
    }

    @Override
    public void recordMessage(BusinessLogMessage info) {
        if (shouldLog(info)) {
            delegate.recordMessage(info);
        }
    }

    @Override
    public void setBusinessStatus(BusinessLogStatus info) {
        if (shouldLog(info)) {
            delegate.setBusinessStatus(info);
        }
    }
}
