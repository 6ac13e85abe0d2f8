package de.lanritro.integration.server.utils;

import java.security.SecureRandom;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Class to generate IDs for processes. Class is thread safe.
 */
public class ProcessIdGenerator {

    //concurrency counter for generating IDs in multithreaded environment
    private final static AtomicLong PID_GEN = new AtomicLong(System.currentTimeMillis());

    //generator for random numbers
    private final static Random RNG = new SecureRandom();
    /**
     * The ID is the counter times 1,000,000 plus a random value below 1,000,000. The last six
     * decimal digits are random and the higher digits are the counter, so two calls never return
     * the same ID.
     */
    private final static int SHIFT = 1000000;

    /**
     * Generate new random unique PIDs.
     * @return a new PID
     */
    public static long generatePID() {
        long pid = PID_GEN.incrementAndGet();

        // The result fits a long only while the counter stays below Long.MAX_VALUE / 1,000,000,
        // about 9.22e12.
        pid *= SHIFT;
        pid += RNG.nextInt(SHIFT);

        return pid;
    }

    /**
     * Returns the current value of the counter.
     *
     * @return the current value
     */
    public long getCurrentCounterValue() {
        // This is the raw counter without the random part, so it is not an ID returned by
        // generatePID.
        return PID_GEN.get();
    }
}
