/*
 * Keeps one EngineContext per thread: init binds it, getContextObject returns it or null when
 * unset, and clear removes the binding.
 */
package de.lanritro.integration.engine.context.api;

public class ThreadLocalFacadeForContext {

  private static ThreadLocal<EngineContext> data = new ThreadLocal<>();

  private ThreadLocalFacadeForContext() {
  }

  public static void clear() {
    data.remove();
  }

  public static void init(EngineContext ctx) {
    data.set(ctx);
  }

  public static EngineContext getContextObject() {
    return data.get();
  }
}
