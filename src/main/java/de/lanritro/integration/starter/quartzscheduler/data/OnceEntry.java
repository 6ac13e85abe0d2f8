/*
 * Schedules an entry to fire once at its validFrom time. It turns that instant into a cron
 * expression with a fixed year and limits it to a short start and end window.
 */
package de.lanritro.integration.starter.quartzscheduler.data;

import de.lanritro.Copyright;
import de.lanritro.integration.starter.quartzscheduler.Loader;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.TriggerBuilder;

@Copyright("Copyright by Example Vendor. All rights reserved.")
public class OnceEntry<T> extends Entry<T> {

	/**
	 * SimpleDateFormat is not thread safe, so each thread gets its own instance. The pattern
	 * yields seconds, minutes, hours, day, month, '?' and year, all in the JVM default time zone,
	 * as the cron schedule uses.
	 */
	private static final ThreadLocal<SimpleDateFormat> CRON_FORMATTER = ThreadLocal.withInitial(() -> new SimpleDateFormat("s m H d M '?' y"));

	public OnceEntry(Loader<T> loader, T jobId, T executionId) {
		super(loader, jobId, executionId);
	}

	/**
	 * Both validFrom and validUntil must be set; a null one throws, and startSchedule logs it.
	 * Because the year is fixed, a misfire is skipped and the trigger never fires later.
	 */
	@Override
	protected CronTrigger makeTrigger() {
		String cronExpression = makeCronExpression(getValidFrom());
		Date startDate = trimDown(getValidFrom());
		Date endDate = trimUp(getValidUntil());
		return TriggerBuilder.newTrigger().withIdentity(getIdentity()).startAt(startDate).endAt(endDate)
				.withSchedule(CronScheduleBuilder.cronSchedule(cronExpression).withMisfireHandlingInstructionDoNothing())
				.forJob(getJobDetail()).build();
	}

	/**
	 * Example: 14:30:45.500 becomes 14:30:00.000, so the start is never after the cron fire
	 * second.
	 */
	Date trimDown(Date source) {
		Instant v = Instant.ofEpochMilli(source.getTime());
		v = v.truncatedTo(ChronoUnit.MINUTES);
		return new Date(v.toEpochMilli());
	}

	/**
	 * Example: 14:30:45.500 becomes 14:32:00.000, which is the truncated minute plus two minutes.
	 */
	Date trimUp(Date source) {
		Instant v = Instant.ofEpochMilli(source.getTime());
		v = v.truncatedTo(ChronoUnit.MINUTES);
		v = v.plus(2, ChronoUnit.MINUTES);
		return new Date(v.toEpochMilli());
	}

	String makeCronExpression(Date source) {
		return CRON_FORMATTER.get().format(source);
	}

}
