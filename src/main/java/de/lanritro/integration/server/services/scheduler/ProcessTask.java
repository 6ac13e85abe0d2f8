/*
 * Immutable value describing one scheduled process run; the nullable end, period and execution
 * count say which limits apply to the schedule. date2str renders dates as local date and time
 * without a zone.
 */
package de.lanritro.integration.server.services.scheduler;

import de.lanritro.Copyright;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Schedule of one process: first start, optional end, optional period and optional number of
 * executions.
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class ProcessTask implements Task {

    /** Same pattern as the dates in schedule.xml. */
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

    private final String processURL;

    private final Date startTime;

    private final Date endTime;

    private final String period;

    private final Integer executionCount;

    /**
     * Values are stored as passed, without checks; the Date objects are the caller's own, so
     * changing one later changes this task's times.
     */
    public ProcessTask(String processURL, Date startTime, Date endTime, String period, Integer executionCount) {
        this.processURL = processURL;
        this.startTime = startTime;
        this.endTime = endTime;
        this.period = period;
        this.executionCount = executionCount;
    }

    /**
     * Formats a date for the process table and the schedule, e.g. 2024-03-01T14:05:09.
     */
    public static String date2str(Date date) {
        // A new SimpleDateFormat is built on each call, so threads never share one instance; the
        // JVM default time zone applies and the text carries no zone.
        return new SimpleDateFormat(DATE_PATTERN).format(date);
    }

    public String getProcessURL() {
        return processURL;
    }

    public Date getStartTime() {
        return startTime;
    }

    /** null when the task has no end. */
    public Date getEndTime() {
        return endTime;
    }

    /** null when the task runs once. */
    public String getPeriod() {
        return period;
    }

    /** null when the number of executions is not limited. */
    public Integer getExecutionCount() {
        return executionCount;
    }
}
