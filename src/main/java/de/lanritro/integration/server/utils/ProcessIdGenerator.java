package de.lanritro.integration.server.utils;

import de.lanritro.integration.server.Keywords;
import de.lanritro.integration.util.jmx.JMXUtils;

import java.security.SecureRandom;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to generate IDs for processes. Class is thread safe.
 */
public class ProcessIdGenerator implements ProcessIdGeneratorMBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessIdGenerator.class);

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
     * With the extension off, an ID is the plain counter value; those values stay far below the
     * extended ones, so the two kinds never collide.
     */
    private static volatile boolean extensionActive = true;

    /**
     * Generate new random unique PIDs.
     * @return a new PID
     */
    public static long generatePID() {
        long pid = PID_GEN.incrementAndGet();
        if (!extensionActive) {
            return pid;
        }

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

    @Override
    public boolean getExtensionActive() {
        return extensionActive;
    }

    @Override
    public void setExtensionActive(boolean active) {
        extensionActive = active;
    }

    /**
     * Registers the generator as MBean "de.lanritro.&lt;instance&gt;:name=ProcessIdGenerator"; iXserv
     * calls it at boot next to SavepointManagement.register(). A registration left over from an
     * earlier start is replaced. Failures are only logged.
     */
    public static void register() {
        try {
            JMXUtils.replaceMBean(new ProcessIdGenerator(), getObjectName());
        } catch (Exception e) {
            LOGGER.error("Problems while registering ProcessIdGenerator", e);
        }
    }

    @Override
    public void unregister() {
        try {
            JMXUtils.unregisterIfPresent(getObjectName());
        } catch (Exception e) {
            LOGGER.error("Problems while unregistering ProcessIdGenerator", e);
        }
    }

    private static ObjectName getObjectName() throws Exception {
        return new ObjectName("de.lanritro." + Keywords.INSTANCENAME + ":name=ProcessIdGenerator");
    }
}
