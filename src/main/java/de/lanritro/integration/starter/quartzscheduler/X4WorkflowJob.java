/*
 * Quartz job that starts a workflow each time a trigger built from an Entry fires. It expects the
 * fired JobDetail to be an Entry.X4JobDetail, splits the base entry's process definition into user
 * id and workflow name through Process, and passes iXserv a Schedule XML document with the ids,
 * the name and the job data map entries as parameters. The document has the same layout as
 * EntryManager's startup input but a different root element.
 */
package de.lanritro.integration.starter.quartzscheduler;

import de.lanritro.Copyright;
import de.lanritro.integration.server.iXserv;
import de.lanritro.integration.server.services.scheduler.Process;
import de.lanritro.integration.starter.quartzscheduler.data.Entry;

import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright("Copyright by Example Vendor. All rights reserved.")
public class X4WorkflowJob implements Job {
	private static final Logger LOGGER = LoggerFactory.getLogger(X4WorkflowJob.class);
	private final iXserv ixserv;

	/**
	 * Quartz creates job instances through this no-argument constructor; each instance captures
	 * the shared iXserv instance.
	 */
	public X4WorkflowJob() {
		ixserv = iXserv.INSTANCE;
	}

	public void execute(JobExecutionContext context) throws JobExecutionException {
		JobDetail detail = context.getJobDetail();
		// Any other JobDetail type is only logged, so the job returns normally without starting
		// anything.
		if (detail instanceof Entry.X4JobDetail<?>) {
			Entry.X4JobDetail<?> x4Detail = (Entry.X4JobDetail<?>) detail;
			String processdefinition = x4Detail.getBase().getProcessdefinition();
			String x4User = Process.getUserID(processdefinition);
			String x4Process = Process.getWorkflowName(processdefinition);
			JobKey key = context.getJobDetail().getKey();
			String logKey = "key: " + key + "  process: " + x4User + "/" + x4Process;
			LOGGER.info("attempting to execute  " + logKey);
			try {
				Document input = constructProcessInput(x4Detail);
				ixserv.startWorkflow(x4User, x4Process, null, input);
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new JobExecutionException(key.toString(), e);
			}
		} else {
			LOGGER.error("got called with the wrong JobDetail class: " + context.getJobDetail().getClass());
		}
	}

	private <T> Document constructProcessInput(Entry.X4JobDetail<T> detail) {
		Document input = DocumentFactory.getInstance().createDocument();
		Element root = input.addElement("Schedule");
		root.addAttribute("jobId", detail.getBase().getJobId().toString());
		root.addAttribute("executionId", detail.getBase().getExecutionId().toString());
		root.addAttribute("executionName", detail.getBase().getName());
		Element parameters = root.addElement("Parameters");
		JobDataMap datamap = detail.getJobDataMap();
		// Every map entry with a non-null value becomes a Parameter element named by its key, with
		// the value's toString as text; null values are skipped.
		for (Map.Entry<String, Object> e : datamap.entrySet()) {
			if (e.getValue() != null) {
				Element parameter = parameters.addElement("Parameter");
				parameter.addAttribute("name", e.getKey());
				parameter.addText(e.getValue().toString());
			}
		}
		return input;
	}
}
