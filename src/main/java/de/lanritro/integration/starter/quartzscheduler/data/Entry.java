/*
 * Holds one scheduled execution of a job, identified by a job id and an execution id, and
 * registers it with a Quartz scheduler. startSchedule asks the subclass for a trigger through
 * makeTrigger. It then schedules that trigger together with the entry's own JobDetail, whose job
 * class is X4WorkflowJob and whose data map comes from the loader at the moment Quartz reads it.
 * stopScheduler unschedules that trigger. Equality uses both ids, so copyFrom can refresh the
 * descriptive fields of one entry from another entry that stands for the same execution.
 */
package de.lanritro.integration.starter.quartzscheduler.data;

import de.lanritro.Copyright;
import de.lanritro.integration.starter.quartzscheduler.Loader;
import de.lanritro.integration.starter.quartzscheduler.X4WorkflowJob;

import java.util.Date;

import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright("Copyright by Example Vendor. All rights reserved.")
public abstract class Entry<T> {

	private static final Logger LOGGER = LoggerFactory.getLogger(Entry.class);

	// identity
	private final T jobId;
	private String processdefinition;
	private final T executionId;

	private String name;
	private String type;
	private boolean active;
	private Date validFrom;
	private Date validUntil;

	private Scheduler scheduler;
	private Trigger trigger;
	/**
	 * Created once per entry and bound to it; its key, description and job data are read from this
	 * entry each time Quartz asks for them.
	 */
	private final JobDetail jobDetail = new X4JobDetail<T>(this);

	private final Loader<T> loader;

	/**
	 * All three arguments are required, and each null check throws before any field is set.
	 */
	protected Entry(Loader<T> loader, T jobId, T executionId) {
		if (jobId == null) {
			throw new NullPointerException("jobId cannot be null");
		}
		if (executionId == null) {
			throw new NullPointerException("executionId cannot be null");
		}
		if (loader == null) {
			throw new NullPointerException("loader cannot be null");
		}
		this.jobId = jobId;
		this.executionId = executionId;
		this.loader = loader;
	}

	/**
	 * Hashes only executionId, which stays consistent with equals because equals also demands
	 * equal jobIds.
	 */
	@Override
	public int hashCode() {
		return executionId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		boolean ret = false;
		if (obj instanceof Entry) {
			Entry<?> other = (Entry<?>) obj;
			ret = jobId.equals(other.jobId);
			ret = ret && executionId.equals(other.executionId);
		}
		return ret;
	}

	/**
	 * Copies only descriptive fields; ids, loader, scheduler and trigger stay as they are. A
	 * trigger that is already running keeps the old validity dates until makeTrigger builds a new
	 * one. A null processdefinition in other throws NullPointerException.
	 */
	public <O> void copyFrom(Entry<O> other) {
		setProcessdefinition(other.getProcessdefinition());
		setName(other.getName());
		setType(other.getType());
		setActive(other.isActive());
		setValidFrom(other.getValidFrom());
		setValidUntil(other.getValidUntil());
	}

	/**
	 * Does nothing unless both a scheduler and a trigger are present; a failed unschedule is
	 * logged and the scheduler reference is dropped anyway.
	 */
	public void stopScheduler() {
		if (scheduler != null && trigger != null) {
			try {
				scheduler.unscheduleJob(trigger.getKey());
			} catch (SchedulerException e) {
				LOGGER.error("Problems while stopping a schedule", e);
			}
			scheduler = null;
		}
	}

	public void startSchedule(Scheduler scheduler) {

		// Either field being set means a schedule is active, so a second start is refused.
		if (this.scheduler != null) {
			throw new IllegalStateException("Entry already startet.");
		}
		if (trigger != null) {
			throw new IllegalStateException("Entry already startet.");
		}
		this.scheduler = scheduler;

		// Any failure, including a setting that makeTrigger rejects, is logged and both fields are
		// reset, so the entry counts as not started.
		try {
			trigger = makeTrigger();
			scheduler.scheduleJob(jobDetail, trigger);
		} catch (Exception e) {
			LOGGER.error("Problems while starting a schedule:", e);
			trigger = null;
			this.scheduler = null;
		}

	}

	public T getJobId() {
		return jobId;
	}

	public T getExecutionId() {
		return executionId;
	}

	public String getProcessdefinition() {
		return processdefinition;
	}

	public void setProcessdefinition(String processdefinition) {
		// strip the leading "x4db:" scheme and slashes
		this.processdefinition = processdefinition.replaceFirst("^x4db:/*", "");
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public Date getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(Date validFrom) {
		this.validFrom = validFrom;
	}

	public Date getValidUntil() {
		return validUntil;
	}

	public void setValidUntil(Date validUntil) {
		this.validUntil = validUntil;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		sb.append(jobId);
		sb.append(".");
		sb.append(executionId);
		sb.append(") ");
		sb.append(name);
		return sb.toString();
	}

	@Copyright("Copyright by Example Vendor. All rights reserved.")
	public static class X4JobDetail<T> implements JobDetail {

		private final Entry<T> base;

		public X4JobDetail(Entry<T> base) {
			if (base == null) {
				throw new NullPointerException("base cannot be null");
			}
			this.base = base;
		}

		public Entry<T> getBase() {
			return base;
		}

		@Override
		public Object clone() {
			return this;
		}

		@Override
		public String getDescription() {
			return base.jobId + "\n" + base.name;
		}

		@Override
		public JobBuilder getJobBuilder() {
			return null;
		}

		@Override
		public Class<? extends Job> getJobClass() {
			return X4WorkflowJob.class;
		}

		@Override
		public JobDataMap getJobDataMap() {
			JobDataMap data = new JobDataMap();
			// Builds a new map on every call by asking the loader for this entry's parameters; a
			// later parameter with a repeated key overwrites the earlier one.
			for (Parameter p : base.loader.loadParameters(base)) {
				data.put(p.key, p.value);
			}
			return data;
		}

		@Override
		public JobKey getKey() {
			// The name is the execution id and the group is the job id; for example jobId 7 and
			// executionId 42 give group "7" and name "42".
			return new JobKey(base.executionId.toString(), base.jobId.toString());
		}

		@Override
		public boolean isConcurrentExectionDisallowed() {
			return false;
		}

		@Override
		public boolean isDurable() {
			return false;
		}

		@Override
		public boolean isPersistJobDataAfterExecution() {
			return false;
		}

		@Override
		public boolean requestsRecovery() {
			return false;
		}

	}

	protected final JobDetail getJobDetail() {
		return jobDetail;
	}

	/**
	 * With the same ids this gives "7|42"; subclasses use it as the trigger name.
	 */
	protected final String getIdentity() {
		return jobId.toString() + "|" + executionId.toString();
	}

	abstract protected Trigger makeTrigger();

}
