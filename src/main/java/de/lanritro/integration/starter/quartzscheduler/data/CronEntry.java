package de.lanritro.integration.starter.quartzscheduler.data;

import de.lanritro.Copyright;
import de.lanritro.integration.starter.quartzscheduler.Loader;

import java.util.Date;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.DateBuilder;
import org.quartz.TriggerBuilder;

/**
 * A subclass to {@link Entry} using a cron expression for the schedule.
 * 
 * 
 * @param <T>
 *            the type of the entry's id
 */
@Copyright("Copyright by Example Vendor. All rights reserved.")
public class CronEntry<T> extends Entry<T> {
	private String cronExpression;

	/**
	 * Constructor for cron based entries.
	 * 
	 * @param loader
	 *            the loader this entry was loaded with
	 * @param jobId
	 *            the id of the job in the database
	 * @param executionId
	 *            the id of the execution for this entry
	 */
	public CronEntry(Loader<T> loader, T jobId, T executionId) {
		super(loader, jobId, executionId);
	}

	/**
	 * @return the cron expression
	 */
	public String getCronExpression() {
		return cronExpression;
	}

	/**
	 * @param cronExpression
	 *            the cron expression to set
	 */
	public void setCronExpression(String cronExpression) {
		this.cronExpression = cronExpression;
	}

	@Override
	protected CronTrigger makeTrigger() {
		// Identity is "jobId|executionId", e.g. job 7 with execution 12 gives "7|12". Two
		// executions of the same job therefore get distinct triggers.
		String identity = getJobId().toString() + "|" + getExecutionId().toString();
		// Missed fire times are skipped rather than fired late. An invalid cron expression fails
		// here with a runtime exception.
		TriggerBuilder<CronTrigger> builder = TriggerBuilder.newTrigger().withIdentity(identity).withSchedule(CronScheduleBuilder.cronSchedule(cronExpression).withMisfireHandlingInstructionDoNothing())
				.forJob(getJobDetail());
		Date validFrom = getValidFrom();
		// No valid-from date means the schedule starts now.
		if (validFrom == null)
			validFrom = DateBuilder.newDate().build();
		builder.startAt(validFrom);
		// No valid-until date means the trigger has no end time.
		if (getValidUntil() != null)
			builder.endAt(getValidUntil());
		return builder.build();
	}

	@Override
	public <O> void copyFrom(Entry<O> other) {
		super.copyFrom(other);
		// The cron expression is copied only from another CronEntry. Otherwise the current
		// expression is kept.
		if (other instanceof CronEntry) {
			setCronExpression(((CronEntry<O>) other).getCronExpression());
		}
	}

}
