/*
 * Executes an operation of an adapter project as a subprocess of the calling engine. The framework
 * calls init with the Status to report to and fills the configuration map obtained from
 * getConfigurationBean. execute then resolves the project from the Repository id, reads its
 * adapter definition, checks the licence, picks the operation and starts the operation's process
 * through X4engineFactory, with the configuration as parameters. The child's end status is copied
 * into the Status and its end result is returned. The child is always cleaned up afterwards. init
 * must run before execute, because status is set only there.
 */
package de.lanritro.integration.nativeadapter;

import com.google.common.base.Strings;

import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterConfigurationException;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterFrameworkException;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.engine.X4engine;
import de.lanritro.integration.engine.X4engineFactory;
import de.lanritro.integration.engine.context.api.EngineContext;
import de.lanritro.integration.server.license.InsufficientLicenseException;
import de.lanritro.integration.server.license.LicenseManagement;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.x4.server.adapter.NativeAdapterController;
import de.lanritro.x4.server.project.repository.InternalProjectExplorer;
import de.lanritro.x4.server.project.repository.Projects;
import de.lanritro.x4.server.project.repository.internal.InternalInMemoryProjectExplorer;
import de.lanritro.x4.server.shared.adapters.beans.NativeAdapterDefinition;
import de.lanritro.x4.server.shared.adapters.beans.Operation;
import de.lanritro.x4.server.shared.project.beans.ProjectType;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs an adapter defined by an adapter project (a native adapter): the parameter "Repository" holds the project id, the
 * project's .nad file names the operations, and each operation is a process of the project. The process runs as a
 * subprocess of the calling process with the action's input; the action's parameters are its process context variables,
 * and its end result and end status are the action's. The adapter's licence key (feature "X4-Adapter-&lt;key&gt;", or
 * "ADK" without a key) must be licensed.
 */
public class NativeAdapter implements Adapter
{
  private static final Logger LOGGER = LoggerFactory.getLogger(NativeAdapter.class);

  /** The parameter with the id of the adapter project. */
  public static final String REPOSITORY_KEY = NativeAdapterController.ADAPTER_ID;

  /** Filled by the framework with all parameters of the action except Adapter, input and action. */
  private final Map<String, Object> configuration = new HashMap<>();

  /**
   * Set by init and written by execute; it is null until init runs.
   */
  private Status status;

  @Override
  public void init(Status status, long actionId)
  {
    this.status = status;
  }

  @Override
  public Object getConfigurationBean()
  {
    // The map itself is returned, not a copy, so the values the framework puts in are the ones
    // findProject and execute read.
    return configuration;
  }

  @Override
  public void cleanup()
  {
  }

  /**
   * Runs the process of the operation named by action (ignoring case; an empty action or "DEFAULT" runs the only
   * operation of an adapter that has just one).
   *
   * @throws InsufficientLicenseException when the adapter's licence key is not licensed
   * @throws AdapterFrameworkException when the adapter project, its operation or its process cannot be found or started
   */
  public X4Document execute(X4Document input, String action, EngineContext engineCtx)
      throws AdapterFrameworkException, InsufficientLicenseException
  {
    InternalProjectExplorer project = findProject();
    NativeAdapterDefinition definition = ControllerHolder.CONTROLLER.readNativeAdapterDefinition(project);
    // A key "ABC" checks "X4-Adapter-ABC", and a null or empty key checks "ADK".
    String licenceKey = Strings.isNullOrEmpty(definition.getLicenseKey()) ? "ADK" : "X4-Adapter-" + definition.getLicenseKey();
    if (!LicenseManagement.INSTANCE.isAdapterLicensed(licenceKey))
    {
      // The licence is checked only after the project and definition have been read, so a missing
      // project reports a configuration error rather than a licence error.
      throw new InsufficientLicenseException(NativeAdapter.class);
    }
    Operation operation = findOperation(definition, action);

    String repository = project.getProject().getRepository();
    // The process path is relative to the repository; project "Demo" with process "run.wrf" gives
    // "Demo/run.wrf".
    String process = project.getProjectName() + "/" + operation.getProcess();
    // A copy is passed, so the adapter's own map is not shared with the child engine.
    Map<String, Object> processParams = new HashMap<>(configuration);
    LOGGER.debug("native adapter {} runs operation {} as {}/{}", definition.getName(), operation.getName(), repository, process);

    X4engine child = X4engineFactory.createSubProcessInstance(repository, process, engineCtx.getUserTX(), processParams, input, null,
        engineCtx.getOwnEngine());
    try
    {
      if (!child.isInitOk())
      {
        // The Status records the error in addition to the thrown AdapterException with code 400.
        status.setError();
        throw new AdapterException(400, "process " + process + " of operation " + operation.getName() + " could not be initialized: "
                                        + child.getEngineInitError());
      }
      child.execute();
      status.setStatus(child.getEndStatus());
      return child.getEndResult();
    }
    finally
    {
      // Runs on success and failure alike: it clears the calling engine's child reference before
      // the child's resources are released.
      engineCtx.setChildEngine(null);
      child.cleanUpEngine();
    }
  }

  /**
   * The adapter project with the id of the Repository parameter; a project of a repository on disk comes before a
   * deployed (in-memory) one with the same id.
   */
  private InternalProjectExplorer findProject() throws AdapterFrameworkException
  {
    Object projectId = configuration.get(REPOSITORY_KEY);
    // A null or blank parameter is reported with code 300, and the value is trimmed before
    // parsing.
    if (projectId == null || Strings.isNullOrEmpty(projectId.toString().trim()))
    {
      throw new AdapterConfigurationException(300, "parameter " + REPOSITORY_KEY + " (adapter project id) is missing.");
    }
    UUID uuid;
    try
    {
      uuid = UUID.fromString(projectId.toString().trim());
    }
    catch (IllegalArgumentException e)
    {
      // A value such as "abc" is not a UUID and fails with code 301.
      throw new AdapterConfigurationException(301, "parameter " + REPOSITORY_KEY + " is no project id: " + projectId);
    }
    Optional<InternalProjectExplorer> project = Projects.getProjects().stream()
        .filter(p -> p.getProject().getProjectType() == ProjectType.ADAPTER && uuid.equals(p.getProject().getProjectId()))
        .min(Comparator.comparing(p -> p instanceof InternalInMemoryProjectExplorer));
    if (!project.isPresent())
    {
      throw new AdapterConfigurationException(302, "adapter project " + uuid + " not found.");
    }
    return project.get();
  }

  private static Operation findOperation(NativeAdapterDefinition definition, String action) throws AdapterFrameworkException
  {
    List<Operation> operations = definition.getOperations();
    // The default shortcut applies only when there is exactly one operation; otherwise an empty or
    // "DEFAULT" action is looked up by name like any other, and a null action matches nothing and
    // gives code 200.
    if ((Strings.isNullOrEmpty(action) || "DEFAULT".equals(action)) && operations.size() == 1)
    {
      return operations.get(0);
    }
    List<Operation> matching = operations.stream().filter(o -> o.getName().equalsIgnoreCase(action)).collect(Collectors.toList());
    if (matching.isEmpty())
    {
      throw new AdapterFrameworkException(200, "unable to execute method of action " + action + ".");
    }
    // Names are compared ignoring case; if several match, the first in definition order is used.
    return matching.get(0);
  }

  /**
   * The controller builds a JAXB context and schema, so one is made on first use and kept.
   */
  private static final class ControllerHolder
  {
    /**
     * Holder idiom: the JVM initializes this nested class, and so creates the controller, once and
     * thread-safely when execute first reads CONTROLLER.
     */
    private static final NativeAdapterController CONTROLLER = new NativeAdapterController();
  }
}
