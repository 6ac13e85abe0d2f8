/*
 * Schedules an entry to repeat forever at a fixed interval whose unit is given as text, bounded by
 * the optional validity dates.
 */
package de.lanritro.integration.starter.quartzscheduler.data;

import de.lanritro.Copyright;
import de.lanritro.integration.starter.quartzscheduler.Loader;

import org.quartz.SimpleScheduleBuilder;
import org.quartz.SimpleTrigger;
import org.quartz.TriggerBuilder;

@Copyright("Copyright by Example Vendor. All rights reserved.")
public class IntervalEntry<T> extends Entry<T> {

	private int interval;
	private String unit;

	public IntervalEntry(Loader<T> loader,T jobId, T executionId) {
		super(loader, jobId, executionId);
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	@Override
	protected SimpleTrigger makeTrigger() {
		// Gives the same value as getIdentity, for example "7|42".
		String identity = getJobId().toString() + "|" + getExecutionId().toString();
		// After a misfire, Quartz moves on to the next regular fire time after now and does not
		// replay the missed runs.
		TriggerBuilder<SimpleTrigger> builder = TriggerBuilder.newTrigger().withIdentity(identity)
				.withSchedule(addInterval().withMisfireHandlingInstructionNextWithExistingCount())
				.forJob(getJobDetail());
		// A null validFrom keeps the builder's default start time of now.
		if (getValidFrom() != null) {
			builder.startAt(getValidFrom());
		}
		// A null validUntil leaves the trigger without an end time.
		if (getValidUntil() != null) {
			builder.endAt(getValidUntil());
		}
		return builder.build();
	}

	/**
	 * The unit must match exactly, in upper case; for example interval 15 with "MINUTES" fires
	 * every 15 minutes. Any other unit, including null, throws, and startSchedule catches and logs
	 * that.
	 */
	private SimpleScheduleBuilder addInterval() {

		if ("SECONDS".equals(unit)) {
			return SimpleScheduleBuilder.repeatSecondlyForever(interval);
		} else if ("MINUTES".equals(unit)) {
			return SimpleScheduleBuilder.repeatMinutelyForever(interval);
		} else if ("HOURS".equals(unit)) {
			return SimpleScheduleBuilder.repeatHourlyForever(interval);
		} else {
			throw new IllegalArgumentException("unsupported interval unit detected: " + unit);
		}

	}

	@Override
	public <O> void copyFrom(Entry<O> other) {
		super.copyFrom(other);
		// Interval settings are copied only from another IntervalEntry; for other entry types the
		// current values remain.
		if (other instanceof IntervalEntry) {
			setInterval(((IntervalEntry<?>) other).getInterval());
			setUnit(((IntervalEntry<?>) other).getUnit());
		}
	}

}
