/*
 * Holds an identifier string with its length and position, where -1 means unset, and renders the
 * three as XML attribute text that EntityImpl.asXML embeds in its element.
 */
package de.lanritro.integration.adapter.util.meta.impl;

import de.lanritro.integration.adapter.util.meta.api.Identifier;

public class IdentifierImpl implements Identifier {

    private String identifierString = null;
    private int length = -1;
    private int position = -1;

    public IdentifierImpl() {

    }

    public IdentifierImpl(String identifierString, int length, int position) {
        this();
        this.identifierString = identifierString;
        this.length = length;
        this.position = position;
    }

    public String getIdentifierString() {
        return identifierString;
    }

    public void setIdentifierString(String identifierString) {
        this.identifierString = identifierString;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String toString() {
        String s = "";

        if (identifierString != null) {
            s += "Identifier=\"" + getIdentifierString() + "\"";
        } else {
            s += "Identifier=\"\"";
        }

        // A negative position or length prints as an empty attribute; for example ("AB", 2, 0)
        // gives Identifier="AB" IdentifierPos="0" IdentifierLength="2", while the default
        // constructor gives all three empty.
        if (position > -1) {
            s += " IdentifierPos=\"" + getPosition() + "\"";
        } else {
            s += " IdentifierPos=\"\"";
        }

        if (length > -1) {
            s += " IdentifierLength=\"" + getLength() + "\"";
        } else {
            s += " IdentifierLength=\"\"";
        }

        return s;
    }
}
