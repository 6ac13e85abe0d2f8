/*
 * Schedules an entry to run once with no repeat schedule, at validFrom, or right away when
 * validFrom is null.
 */
package de.lanritro.integration.starter.quartzscheduler.data;

import de.lanritro.Copyright;
import de.lanritro.integration.starter.quartzscheduler.Loader;

import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

@Copyright("Copyright by Example Vendor. All rights reserved.")
public class StartupEntry<T> extends Entry<T> {

  protected StartupEntry(Loader<T> loader, T jobId, T executionId) {
    super(loader, jobId, executionId);
  }

  @Override
  protected Trigger makeTrigger() {
    // Without withSchedule the built trigger fires a single time, and a null validUntil sets no
    // end.
    TriggerBuilder<Trigger> builder = TriggerBuilder.newTrigger().withIdentity(getIdentity()).forJob(getJobDetail());
    if (getValidFrom() != null) {
      builder.startAt(getValidFrom());
    }
    if (getValidUntil() != null) {
      builder.endAt(getValidUntil());
    }
    return builder.build();
  }

}
