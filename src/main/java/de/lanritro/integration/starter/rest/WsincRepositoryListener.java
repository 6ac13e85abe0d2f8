/*
 * Keeps WsincRegistry in step with the wsinc files of ESB and BPM projects. On server start it
 * queues a full scan on a single background thread and then registers itself with the repository
 * registry. After that, writes, deletes and project updates become update or remove calls on the
 * registry. A path counts only when its file type is wsinc, its project is ESB or BPM, and the
 * project's disableWebService property is absent or equals Boolean.FALSE. Shutdown stops the
 * executor and unregisters the listener.
 */
package de.lanritro.integration.starter.rest;

import de.lanritro.x4.server.bootstrap.BootstrapListener;
import de.lanritro.x4.server.project.repository.InternalProjectExplorer;
import de.lanritro.x4.server.project.repository.Projects;
import de.lanritro.x4.server.project.repository.RepositoryListenerAdapter;
import de.lanritro.x4.server.project.repository.RepositoryRegistry;
import de.lanritro.x4.server.shared.project.beans.FileType;
import de.lanritro.x4.server.shared.project.beans.Project;
import de.lanritro.x4.server.shared.project.beans.ProjectType;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listener that executes code depending on repository changes.
 *
 */
public class WsincRepositoryListener extends RepositoryListenerAdapter implements BootstrapListener {
  
  private static final Logger LOGGER = LoggerFactory.getLogger(WsincRepositoryListener.class);

  private ExecutorService service = Executors.newSingleThreadExecutor();
  private WsincRegistry registry = WsincRegistry.INSTANCE;
  
  @Override
  public void serverStarted() {
    // The scan runs asynchronously on the executor thread, so serverStarted returns at once and
    // repository events may arrive while the scan is still running.
    service.submit(this::scan);
    RepositoryRegistry.getInstance().addListener(this);
  }
  
  @Override
  public void licenseLoaded() {}
  
  @Override
  public void serverShutdown() {
    service.shutdownNow();
    RepositoryRegistry.getInstance().removeListener(this);
  }
  
  @Override
  public void projectUpdated(Project project) {
    if(isValidProjectType(project)) {
      Stream<RepositoryPath> restServiceConfigurations
        = getAllRestServiceConfigurations(project);
      
      // Setting disableWebService on the project removes every one of its wsinc files from the
      // registry while leaving the files in place.
      if(isSimpleRestServiceDeploymentEnabled(project)) {
        restServiceConfigurations.forEach(registry::updateWsinc);
      }
      else {
        restServiceConfigurations.forEach(registry::removeWsinc);
      }
    }
  }
  
  @Override
  public void afterDelete(RepositoryPath path, Project project) {
    execute(path, project, registry::removeWsinc);
  }
  
  @Override
  public void afterWrite(RepositoryPath path, boolean existingFile) {
    if(isRestServiceConfigurationFile(path)) {
      // afterWrite receives only the path, so the project is resolved through the repository
      // registry to check its type and properties.
      Project project = RepositoryRegistry.getInstance()
        .getRepository(path.getRepository()).getProject(path.getProject());
      
      execute(path, project, registry::updateWsinc);
    }
  }
  
  /**
   * Scans every project.
   */
  private void scan() {
    Projects.getProjects().stream()
      .map(InternalProjectExplorer::getProject)
      .filter(this::isValidProjectType)
      .filter(this::isSimpleRestServiceDeploymentEnabled)
      .flatMap(this::getAllRestServiceConfigurations)
      .forEach(path -> {
        // Catching per path lets one failing file be logged while the scan continues with the
        // remaining ones.
        try {
          registry.updateWsinc(path);
        }
        catch(RuntimeException e) {
          LOGGER.warn("Registering the wsinc file " + path + " failed", e);
        }
      });
  }
  
  private Stream<RepositoryPath> getAllRestServiceConfigurations(Project project) {
    return project.getAllFilesAndEmptyDirectories().stream()
      .filter(this::isRestServiceConfigurationFile);
  }
  
  private boolean isRestServiceConfigurationFile(RepositoryPath path) {
    return path.getFileType() == FileType.wsinc;
  }
  
  private boolean isValidProjectType(Project project) {
    return project.getProjectType() == ProjectType.ESB
      || project.getProjectType() == ProjectType.BPM;
  }
  
  private boolean isSimpleRestServiceDeploymentEnabled(Project project) {
    // For example, an absent property gives true via orElse, Boolean.FALSE gives true, and any
    // other value gives false.
    return project.getProjectProperties().getProperty("disableWebService")
      .map(Boolean.FALSE::equals)
      .orElse(true);
  }
  
  /**
   * This is the shared guard for afterDelete and afterWrite, so both apply the same three
   * conditions before touching the registry.
   */
  private void execute(RepositoryPath path, Project project, Consumer<RepositoryPath> consumer) {
    if(isRestServiceConfigurationFile(path)
        && isValidProjectType(project)
        && isSimpleRestServiceDeploymentEnabled(project)) {
      consumer.accept(path);
    }
  }
}
