/*
 * A container that also carries an occurrence count, where -1 means unset.
 */
package de.lanritro.integration.adapter.util.meta.impl;

import de.lanritro.integration.adapter.util.meta.api.Record;

public class RecordImpl extends ContainerImpl implements Record {

    private int occurs = -1;

    public RecordImpl() {

    }

    public RecordImpl(int occurs) {
        this();
        this.occurs = occurs;
    }

    public int getOccurs() {
        return occurs;
    }

    public void setOccurs(int occurs) {
        this.occurs = occurs;
    }

    public String toString() {
        String s = super.toString();
        // Splices the Occurs attribute in just before the first '>' of the container's text, so
        // with occurs 3 the opening tag gains Occurs="3"; an unset count gives Occurs="".
        int indx = s.indexOf('>');
        StringBuffer sb = new StringBuffer();
        sb.append(s.substring(0, indx));

        if (occurs > -1) {
            sb.append(" Occurs=\"" + (occurs) + "\"");
        } else {
            sb.append(" Occurs=\"\"");
        }

        sb.append(s.substring(indx));

        return sb.toString();
    }
}
