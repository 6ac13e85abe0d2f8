/*
 * Thin subclass that hands a fixed name and password to its parent's constructor and adds no
 * behaviour of its own.
 */
package de.lanritro.integration.starter.rest;

import de.lanritro.Copyright;
import de.lanritro.jaas_support.HttpRequestCallbackHandler;

/**
 * Answers the name and password callbacks of a JAAS login with the given credentials.
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class SimpleCallbackHandler extends HttpRequestCallbackHandler {

    public SimpleCallbackHandler(String name, char[] password) {
        super(name, password);
    }
}
