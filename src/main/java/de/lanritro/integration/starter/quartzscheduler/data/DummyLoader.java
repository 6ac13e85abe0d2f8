/*
 * Loader with fixed in-memory data and no database: one cron entry, one parameter returned for any
 * entry, and no startup entries.
 */
package de.lanritro.integration.starter.quartzscheduler.data;

import de.lanritro.Copyright;
import de.lanritro.integration.starter.quartzscheduler.Loader;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

@Copyright("Copyright by Example Vendor. All rights reserved.")
public class DummyLoader implements Loader<Long> {

	@Override
	public Collection<Entry<Long>> loadEntries() {
		Collection<Entry<Long>> ret = new LinkedList<Entry<Long>>();

		// Both ids are 1 and no validity dates are set.
		CronEntry<Long> e = new CronEntry<Long>(this, 1l, 1l);
		e.setProcessdefinition("x4db://1/test/test.wrf");
		e.setName("Test Execution");
		e.setCronExpression("0/10 * * * * ?");

		ret.add(e);

		return ret;

	}

	@Override
	public Collection<Parameter> loadParameters(Entry<Long> entry) {
		// A new list is built on each call, always with the same single parameter, whatever entry
		// is passed.
		Collection<Parameter> ret = new LinkedList<Parameter>();

		ret.add(new Parameter("Hallo", "Welt"));

		return ret;
	}

	@Override
	public Collection<Entry<Long>> loadStartupEntries() {
		return Collections.emptyList();
	}
}
