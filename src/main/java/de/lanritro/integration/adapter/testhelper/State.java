/*
 * Turns a result-state string into a sequence of Items that is handed out one per execution, and
 * keeps an execution counter alongside it. Whitespace-separated tokens before the last '|' are
 * returned once each, in order, and after them the first token after the '|' is returned again and
 * again. For example, "200 404|500" yields 200, 404, 500, 500 and so on. With no '|', or nothing
 * after it, next returns null once the head tokens are used up.
 */
package de.lanritro.integration.adapter.testhelper;

import de.lanritro.Copyright;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class State implements Iterator<Item> {

    Iterator<Item> intern;
    // the first item after the last '|' of resultStates, returned repeatedly once the head items are used up
    final Item tail;

    // counter of executions
    final AtomicLong counter = new AtomicLong(0);

    public State(String resultStates) {
        String states = null;
        String tails = null;

        // Only the last '|' splits the string, so "1|2|3" leaves "1|2" as a head token, and
        // parsing that token throws IllegalArgumentException.
        int last = resultStates.lastIndexOf('|');
        if(last != -1) {
            states = resultStates.substring(0, last);
            tails = resultStates.substring(last+1);
        } else {
            states = resultStates;
            tails = "";
        }

        List<Item> first = makeList(states);
        List<Item> second = makeList(tails);
        // with no head items, go straight to the tail
        if(first.isEmpty()) {
            intern = null;
        } else {
            intern = first.iterator();
        }
        if(second.isEmpty()) {
            tail = null;
        } else {
            // Only the first tail token is kept: "...|500 503" repeats 500. 503 is still parsed,
            // though, so an invalid token there still throws.
            tail = second.get(0);
        }
    }

    List<Item> makeList(String csConfiguration) {
        // Splitting on a single whitespace character turns runs of spaces into empty strings,
        // which the length check drops.
        String items[] = csConfiguration.split("\\s");
        List<Item> result = new ArrayList<Item>(items.length);
        for (String item : items) {
            if(item.length()>0) {
                result.add(new Item(item));
            }
        }
        return result;
    }

    @Override
    public boolean hasNext() {
        if(intern != null) {
            return intern.hasNext();
        } else {
            return tail != null;
        }
    }

    @Override
    public Item next() {
        if(intern != null) {
            Item next = intern.next();
            // intern is cleared as soon as the last head item is handed out, so hasNext and next
            // switch to the tail on the following call. next never throws when exhausted; it
            // returns the tail, which may be null.
            if(!intern.hasNext()) {
                intern = null;
            }
            return next;
        } else {
            return tail;
        }
    }

    @Override
    public void remove() {
    }

    public long incAndGetCount() {
        // The first call returns 1. AtomicLong gives each caller sharing this State a distinct
        // count.
        return counter.incrementAndGet();
    }
}
