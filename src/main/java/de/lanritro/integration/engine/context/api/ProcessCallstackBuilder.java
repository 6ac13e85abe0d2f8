/*
 * Builds a debug snapshot chain for an engine context and each ancestor: every ProcessCallstack
 * records the workflow as a repository path, the context id, the action at the current position,
 * the document and parameters on the pipe, placeholders and document variables, plus the snapshot
 * built the same way for the parent context. Recursion runs through EngineContext.getParent and
 * stops at the root, whose parent slot is null. A context whose engine has no execution position
 * gets action id 0, no document and empty maps.
 */
package de.lanritro.integration.engine.context.api;

import de.lanritro.integration.adapter.placeholder.PlaceholderUtils;
import de.lanritro.integration.engine.X4ModuleManager;
import de.lanritro.integration.engine.debug.impl.ProcessCallstack;
import de.lanritro.integration.engine.placeholder.PlaceholderStorage;
import de.lanritro.integration.engine.placeholder.PlaceholderStorageFactory;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.x4.server.shared.project.beans.PathSegments;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessCallstackBuilder {

   private static final Logger LOGGER = LoggerFactory.getLogger(ProcessCallstackBuilder.class);

   private final EngineContext engineContext;

   public ProcessCallstackBuilder(EngineContext engineContext) {
      this.engineContext = engineContext;
   }

   public ProcessCallstack<X4Document> build() {
      return buildProcessCallstack(engineContext);
   }

   private ProcessCallstack<X4Document> buildProcessCallstack(EngineContext current) {
      RepositoryPath stackProcessRepositoryPath = toRepositoryPath(current.getWorkflowName(), current.getUserId());

      if(current.getOwnEngine().getExecPos() == null) {
         return new ProcessCallstack<>(stackProcessRepositoryPath,
                                       current.getId(),
                                       0,
                                       null,
                                       Collections.emptyMap(),
                                       Collections.emptyMap(),
                                       Collections.emptyMap(),
                                       current.getParent()
                                              .map(this::buildProcessCallstack)
                                              .orElse(null));
      }

      int actionId = current.getOwnEngine().getExecPos().getActionID();
      X4ModuleManager moduleManager = getModuleManagerForCurrentPosition(current);

      // An empty input becomes a null document.
      X4Document documentOnPipe = moduleManager.getInput().orElse(null);
      Map<String, String> parametersOnPipe = moduleManager.getParametersOnPipe();
      Map<String, String> placeholdersOnPipe = getPlaceholdersOnPipe(current);
      Map<String, X4Document> variablesOnPipe = getVariablesOnPipe(current);

      return new ProcessCallstack<>(stackProcessRepositoryPath,
                                    current.getId(),
                                    actionId,
                                    documentOnPipe,
                                    parametersOnPipe,
                                    placeholdersOnPipe,
                                    variablesOnPipe,
                                    current.getParent()
                                           .map(this::buildProcessCallstack)
                                           .orElse(null));
   }

   /**
    * The user id is passed as the repository name; the first path segment gets its own slot and
    * the rest the trailing list, so the workflow name must yield at least one segment.
    */
   private RepositoryPath toRepositoryPath(String workflowName, String repositoryName) {
      List<String> stackProcessSegments = PathSegments.toPathSegments(workflowName);
      return new RepositoryPath(repositoryName,
                                stackProcessSegments.get(0),
                                false,
                                stackProcessSegments.subList(1, stackProcessSegments.size()));
   }

   private X4ModuleManager getModuleManagerForCurrentPosition(EngineContext engineContext) {
      // Needs an execution position; the action id indexes the engine's action list.
      return engineContext.getOwnEngine().getActions().get(engineContext.getOwnEngine().getExecPos().getActionID());
   }

   private Map<String, X4Document> getVariablesOnPipe(EngineContext engineContext) {
      // getProcessCTXParams also writes the call stack into the map before it is read; only
      // X4Document values pass the filter, which drops nulls as well.
      return engineContext.getProcessCTXParams()
                          .entrySet()
                          .stream()
                          .filter(e -> e.getValue() instanceof X4Document)
                          .collect(Collectors.toMap(Map.Entry::getKey, e -> (X4Document)e.getValue()));
   }

   /**
    * Stored placeholders come first and a storage failure is only logged; process-context
    * placeholders are added last and win on equal keys.
    */
   private Map<String, String> getPlaceholdersOnPipe(EngineContext engineContext) {
      Map<String, String> placeholders = new HashMap<>();

      try {
         PlaceholderStorageFactory.get()
                                  .getAll()
                                  .entrySet()
                                  .stream()
                                  .map(this::toQuickWatchItemList)
                                  .forEach(placeholders::putAll);
      } catch (PlaceholderStorage.PlaceholderStorageException e) {
         LOGGER.error("Can't add custom placeholders to debug quick watch.", e);
      }
      placeholders.putAll(PlaceholderUtils.getProcessContextPlaceholders(engineContext));
      return placeholders;
   }

   private Map<String, String> toQuickWatchItemList(Map.Entry<String, Set<PlaceholderStorage.Placeholder>> entry) {
      // Flattens one group into a single map; the HashMap seed is fresh for each entry and merge
      // fills it in place, which this sequential stream allows.
      return entry.getValue()
                  .stream()
                  .map(placeholder -> toQuickWatchItem(entry.getKey(), placeholder))
                  .reduce(new HashMap<>(), this::merge);
   }

   private Map<String, String> merge(Map<String, String> target, Map<String, String> source) {
      target.putAll(source);
      return target;
   }

   private Map<String, String> toQuickWatchItem(String groupName, PlaceholderStorage.Placeholder placeholder) {
      // Keys take the form PARAM_<group>_<key>, e.g. group db and key host give PARAM_db_host.
      return Collections.singletonMap("PARAM_" + groupName +
                                      "_" + placeholder.getKey(), placeholder.getValue());
   }

}
