/*
 * Parses one scripted test step, a token such as "200T", into a status number and an output mode,
 * and produces the adapter result for that step. A token is a number with an optional single
 * letter at its start or end naming the OutputMode N, P, T or X, with X used when no letter is
 * given. produceResult writes the parsed number into the process Status and lets the mode build
 * the returned document: no document, the input unchanged, a text summary or an XML summary. FAIL
 * is a fixed item that TestHelperAdapter falls back to when no step is left.
 */
package de.lanritro.integration.adapter.testhelper;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class Item {

    /**
     * Built through the private constructor, so it skips token parsing; its status is
     * Integer.MIN_VALUE and its output mode is X.
     */
    public final static Item FAIL = new Item(Integer.MIN_VALUE, OutputMode.X);

    final int status;
    final OutputMode out;

    /**
     * Worked examples: "T200" gives status 200 and mode T, "404P" gives 404 and P, and "500" gives
     * 500 and X. A single letter such as "T" starts and ends with a letter, so it is rejected. An
     * empty string fails earlier, in charAt(0), with StringIndexOutOfBoundsException rather than
     * IllegalArgumentException.
     */
    public Item(String cfg) {
        int lastIndex = cfg.length()-1;
        boolean isLetterStart = Character.isLetter(cfg.charAt(0));
        boolean isLetterEnd = Character.isLetter(cfg.charAt(lastIndex));
        if(isLetterStart && isLetterEnd) {
            // if cfg starts and ends with a letter it's not a valid configuration
            TestHelperAdapter.LOGGER.error("not a valid configuration: "+ cfg);
            throw new IllegalArgumentException("not a valid configuration: "+ cfg);
        }
        String statusStr = "";
        String outStr = "";
        // Only one letter is split off, so "TX200" leaves "X200" as the status text; parseInt then
        // fails and the token is rejected.
        if(isLetterStart && !isLetterEnd) {
            statusStr = cfg.substring(1);
            outStr = cfg.substring(0,1);
        } else if(!isLetterStart && isLetterEnd) {
            statusStr = cfg.substring(0, lastIndex);
            outStr = cfg.substring(lastIndex);
        } else {
            statusStr = cfg;
            outStr = "X";
        }
        try {
            this.status = Integer.parseInt(statusStr);
            // valueOf is case-sensitive, so "200t" fails here; parse and lookup failures are both
            // rethrown as IllegalArgumentException with the original cause attached.
            this.out = OutputMode.valueOf(outStr);
        } catch (Exception e) {
            throw new IllegalArgumentException("not a valid configuration: "+ cfg, e);
        }
    }

    private Item(int status, OutputMode mode) {
        this.status = status;
        this.out = mode;
    }

    public X4Document produceResult(X4Document input, TestHelperAdapter.Configuration config, Status ctrStatus, long count) {
        // The status is written before the document is built, so even mode N, which returns null,
        // reports the configured status.
        ctrStatus.setStatus(status);
        return out.createDocument(input, config, count, this);
    }

    @Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
    public enum OutputMode {
        N, P, T, X;
        /**
         * Modes T and X read the stack path and key through config, and therefore need a current
         * adapter execution in ProcessContext; modes N and P do not touch config.
         */
        X4Document createDocument(X4Document input, TestHelperAdapter.Configuration config, long count, Item item) {
            switch(this) {
                case N: {
                    return null;
                }
                case P: {
                    return input;
                }
                case T: {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Stackpath: ").append(config.getStackPath()).append("\n");
                    sb.append("Status: ").append(item.status).append("\n");
                    sb.append("Count: ").append(count).append("\n");
                    sb.append("Mode: ").append(name()).append("\n");
                    sb.append("Key: ").append(config.getKeyToUse()).append("\n");
                    sb.append("ActionId: ").append(config.actionId).append("\n");
                    return X4DocumentFactory.createX4Document(sb.toString(), "UTF-8", "text/plain");
                }
                // Covers X. For example, status 200 at count 3 gives a Data root with a
                // ConditionState processing instruction "200" followed by Stackpath, Status 200,
                // Count 3, Mode X, Key and ActionId elements. The "\n\t" text nodes only indent
                // the output.
                default: {
                    Document doc = DocumentFactory.getInstance().createDocument();
                    Element root = doc.addElement("Data");
                    root.addText("\n\t");
                    root.addProcessingInstruction("ConditionState", Integer.toString(item.status));
                    root.addText("\n\t");
                    root.addElement("Stackpath").addText(config.getStackPath());
                    root.addText("\n\t");
                    root.addElement("Status").addText(Integer.toString(item.status));
                    root.addText("\n\t");
                    root.addElement("Count").addText(Long.toString(count));
                    root.addText("\n\t");
                    root.addElement("Mode").addText(name());
                    root.addText("\n\t");
                    root.addElement("Key").addText(config.getKeyToUse());
                    root.addText("\n\t");
                    root.addElement("ActionId").addText(Long.toString(config.actionId));
                    root.addText("\n");
                    return X4DocumentFactory.createX4Document(doc);
                }
            }
        }
    }
}
