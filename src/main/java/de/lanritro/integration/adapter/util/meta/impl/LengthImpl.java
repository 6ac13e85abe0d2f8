/*
 * Describes a field length either as a total or as digits before and after a decimal point, with
 * -1 meaning unset, and formats it as text.
 */
package de.lanritro.integration.adapter.util.meta.impl;

import de.lanritro.integration.adapter.util.meta.api.Length;

public class LengthImpl implements Length {

    private int totalLength = -1;
    private int preDotLength = -1;
    private int postDotLength = -1;

    public LengthImpl() {
        
    }

    public LengthImpl(int totalLength, int preDotLength, int posDotLength) {
        this();
        this.totalLength = totalLength;
        this.preDotLength = preDotLength;
        this.postDotLength = posDotLength;
    }

    public int getPostDotLength() {
        return postDotLength;
    }

    public void setPostDotLength(int postDotLength) {
        this.postDotLength = postDotLength;
    }

    public int getPreDotLength() {
        return preDotLength;
    }

    public void setPreDotLength(int preDotLength) {
        this.preDotLength = preDotLength;
    }

    public int getTotalLength() {
        return totalLength;
    }

    public void setTotalLength(int totalLength) {
        this.totalLength = totalLength;
    }

    public String toString() {
        // A positive total wins, so (8, 5, 2) prints "8"; a total of 0 or -1 falls through to the
        // split form, so (-1, 5, 2) prints "5.2"; with neither set the result is the empty string.
        if (totalLength > 0) {
            return totalLength + "";
        } else if (preDotLength > -1) {
            return preDotLength + "." + postDotLength;
        }

        return "";
    }
}
