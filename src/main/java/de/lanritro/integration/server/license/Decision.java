/*
 * Holds one licensing decision: a fixed reaction plus a counter, a set of process names and a
 * last-violation time, all of types that allow concurrent updates without locking.
 */
package de.lanritro.integration.server.license;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

class Decision {
  public final Reaction     reaction;
  public final AtomicLong   count    = new AtomicLong(0);
  public final Set<String>  processes = Collections.newSetFromMap(new ConcurrentHashMap<>(64,0.75f,64));
  public volatile long      lastViolation = 0;

  Decision(final Reaction reaction) {
    this.reaction = reaction;
  }
}
