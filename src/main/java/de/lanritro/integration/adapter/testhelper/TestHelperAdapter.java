/*
 * Test adapter whose results follow a scripted sequence of statuses and outputs. doExecute looks
 * up a State in ProcessContext under a key built by Configuration, creating it from resultStates
 * on first use. It then takes the next Item, which sets the Status and builds the output, so later
 * executions that resolve to the same key continue the same script. init must run before
 * doExecute, because it stores the Status and the action id used for the default key.
 */
package de.lanritro.integration.adapter.testhelper;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.ProcessContext;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresLicense(violationReaction = Reaction.Log)
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class TestHelperAdapter implements Adapter {

    static final Logger LOGGER = LoggerFactory.getLogger(TestHelperAdapter.class);

    private final Configuration config = new Configuration();
    private Status status;

    public X4Document doExecute(X4Document x4doc) {
        // the key for the ProcessContext
        String lookUpKey = config.getKeyToUse();
        // get the state
        State state = (State)ProcessContext.get(lookUpKey);
        // if none, create one
        if(state == null) {
            // The State is created lazily, so an invalid resultStates string only surfaces as an
            // exception on the first execution.
            state = new State(config.getResultStates());
            ProcessContext.set(lookUpKey, state);
        }
        // get next Item from state
        Item item = state.next();
        // no item left and no tail configured
        if(item == null) {
            LOGGER.error("the iterator returned null");
            // With FAIL the status becomes Integer.MIN_VALUE and the output is an X-mode XML
            // summary.
            item = Item.FAIL;
        }
        // The counter is incremented for every execution, including FAIL ones, so the first
        // execution reports Count 1.
        return item.produceResult(x4doc, config, status, state.incAndGetCount());
    }

    public void init(Status status, long actionId) throws AdapterException {
        this.status = status;
        this.config.actionId = actionId;
    }

    @Override
    public void cleanup() throws AdapterException {

    }

    @Override
    public Configuration getConfigurationBean() {
        return config;
    }

    @Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
    public static enum AccessKey {
        CONFIG,
        ACTION_ID,
        SIMPLE_STACKPATH,
        FULL_STACKPATH;
    }

    @Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
    public static class Configuration {
        /**
         * Every key starts with State's class name plus "__", which keeps these entries apart from
         * other ProcessContext keys.
         */
        private static final String PREFIX = State.class.getName()+"__";

        long actionId;
        /**
         * With ACTION_ID as the default, each action id set in init gets its own script.
         */
        AccessKey keyGen = AccessKey.ACTION_ID;
        String key;
        String resultStates;

        public void setResultStates(String s) {
            resultStates = s;
        }

        public String getResultStates() {
            return resultStates;
        }

        public void setKeyGenerator(String gen) {
            // valueOf is case-sensitive, and an unknown name throws IllegalArgumentException.
            keyGen = AccessKey.valueOf(gen);
        }

        public void setKey(String s) {
            key = s;
        }

        /**
         * The stack path is read even for CONFIG and ACTION_ID, so every mode needs a current
         * adapter execution. For stack path "a[1]/b[2]", FULL_STACKPATH gives "a[1]/b[*]" and
         * SIMPLE_STACKPATH, handled by default, gives "a/b". CONFIG with no key set yields the
         * prefix followed by "null".
         */
        public String getKeyToUse() {
            String stackpath = getStackPath();

            switch(keyGen) {
                case CONFIG:
                    return PREFIX + key;

                case ACTION_ID:
                    return PREFIX + Long.toString(actionId);

                case FULL_STACKPATH: {
                    // The $ anchor limits the replacement to the final index, so repeated runs of
                    // the last step share one key while outer indexes still tell them apart.
                    String full = stackpath.replaceAll("\\[\\d+\\]$", "[*]");
                    return PREFIX + full;
                }
                default: {
                    String simple = stackpath.replaceAll("\\[\\d+\\]", "");
                    return PREFIX + simple;
                }
            }
        }

        public String getStackPath() {
            return ProcessContext.getEngineContext().getCurrentAdapterExecution().getExecutionContext().getStackPath();
        }
    }
}
