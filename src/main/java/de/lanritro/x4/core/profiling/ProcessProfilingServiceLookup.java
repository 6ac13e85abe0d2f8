package de.lanritro.x4.core.profiling;

import java.util.ServiceLoader;

public class ProcessProfilingServiceLookup {
  protected static final ProcessProfilingServiceLookup INSTANCE = new ProcessProfilingServiceLookup();

  private ServiceLoader<ProcessProfilingServiceLegacyAdapter> loader = ServiceLoader.load(ProcessProfilingServiceLegacyAdapter.class);

  public static synchronized ProcessProfilingServiceLegacyAdapter getProcessProfilingService() {
    // Uses the first implementation the ServiceLoader finds. If none is on the class path, this
    // throws RuntimeException. Synchronized: a ServiceLoader must not be iterated by several threads at once.
    return INSTANCE.loader.findFirst().orElseThrow(() -> new RuntimeException("No " + ProcessProfilingServiceLegacyAdapter.class.getSimpleName() + " found"));
  }
}
