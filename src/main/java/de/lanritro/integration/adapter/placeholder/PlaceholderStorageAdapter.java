package de.lanritro.integration.adapter.placeholder;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Collections.emptySet;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toMap;
import static java.util.stream.Collectors.toSet;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.engine.placeholder.PlaceholderStorage.Placeholder;
import de.lanritro.integration.engine.placeholder.PlaceholderStorage.PlaceholderStorageException;
import de.lanritro.integration.engine.placeholder.PlaceholderStorageFactory;
import de.lanritro.integration.engine.placeholder.PlaceholderStorageService;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.util.AbstractMap.SimpleEntry;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapter operations over the shared placeholder storage. Every operation answers with a document
 * rather than throwing. Failures go through error(..), which also marks the status as failed.
 */
@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(displayName = "Custom Placeholder Storage Manager", category = "X4 Tools",
        description = "Connects to the placeholder storage.", configurationBeanClass = PlaceholderStorageAdapter.Configuration.class,
        version = "1.0.0")
public class PlaceholderStorageAdapter implements Adapter {
    private static final Logger LOGGER = LoggerFactory.getLogger(PlaceholderStorageAdapter.class);
    private Status status;
    private static final Set<String> EMPTY_SET = Collections.emptySet();

    /**
     * Obtained once per adapter instance, and every operation works on this service.
     */
    private final PlaceholderStorageService storage = PlaceholderStorageFactory.get();

    public void init(Status status, long actionId) {
        this.status = status;
    }

    public static class Configuration {
    }

    @Override
    public Object getConfigurationBean() {
        return null;
    }

    @Override
    public void cleanup() {
    }

    @AdapterOperation(name = "RemoveKeys")
    public X4Document doRemoveKeys(X4Document input) {
        try {
            Map<String, Set<Placeholder>> remove = PlaceholderUtils.fromX4Document(input);
            // Only the keys of each group are passed to the storage, so values and types in the
            // input play no part in removal.
            storage.removeKeys(remove.entrySet().stream().collect(toMap(Map.Entry::getKey, this::extractPlaceholderKeys)));
            // Answers with what is left in the touched groups after the removal.
            return get(remove.keySet());
        } catch (Exception e) {
            return error(e);
        }
    }

    @AdapterOperation(name = "RemoveGroups")
    public X4Document doRemoveGroups(X4Document input) {
        try {
            // Group names come from the name attribute of Group elements directly below the root,
            // whatever the root is called. Repeated names collapse into one.
            Set<String> remove = DOM4jUtils.selectNodes(input.getAsDocument(), "/*/Group/@name").stream().map(Node::getStringValue)
                    .collect(toSet());
            storage.removeGroups(remove);
            return X4DocumentFactory.createX4Document("<Success/>", UTF_8.name(), "application/xml");
        } catch (DocumentException | PlaceholderStorageException e) {
            return error(e);
        }
    }

    private Set<String> extractPlaceholderKeys(Map.Entry<String, Set<Placeholder>> placeholder) {
        return placeholder.getValue().stream().map(p -> p.key).collect(toSet());
    }

    @AdapterOperation(name = "AddKeys")
    public X4Document doAddKeys(X4Document input) {
        try {
            Map<String, Set<Placeholder>> add = PlaceholderUtils.fromX4Document(input);
            // Only parsing errors are caught here, since add(..) handles storage errors itself.
            return add(add);
        } catch (DocumentException e) {
            return error(e);
        }
    }

    private X4Document add(Map<String, Set<Placeholder>> add) {
        try {
            storage.addKeys(add);
            return get(add.keySet());
        } catch (Exception e) {
            return error(e);
        }
    }

    @AdapterOperation(name = "ReplaceGroups")
    public X4Document doReplaceGroups(X4Document input) {
        try {
            Map<String, Set<Placeholder>> replace = PlaceholderUtils.fromX4Document(input);
            storage.replaceGroups(replace);
            return PlaceholderUtils.asX4Document(replace);
        } catch (Exception e) {
            return error(e);
        }
    }

    @AdapterOperation(name = "Import")
    public X4Document doImport(X4Document input) {
        try {
            Document doc = input.getAsDocument();
            // A missing attribute counts as false. Only "true", in any letter case, turns the mode
            // on.
            boolean deleteAndImport = Boolean.parseBoolean(doc.getRootElement().attributeValue("deleteAndImport", "false"));
            Map<String, Set<Placeholder>> imports = PlaceholderUtils.fromDocument(doc);
            Map<String, Set<Placeholder>> existing = storage.getAll(imports.keySet());
            // There is no type check in delete-and-import mode, because every group gets replaced.
            Optional<String> errorMessage = deleteAndImport ? Optional.empty() : validate(imports, existing);
            if (errorMessage.isPresent()) {
                status.setError();
                return X4DocumentFactory.createX4Document(errorMessage.get(), UTF_8.name(), "text/plain");
            } else if (deleteAndImport) {
                // Stored groups that are absent from the import get an empty set, so replaceGroups
                // clears them. An import with no groups therefore empties every group. This must
                // run before replaceGroups.
                storage.getAllGroupNames().stream().filter(group -> !imports.containsKey(group))
                        .forEach(group -> imports.put(group, new HashSet<>()));
                storage.replaceGroups(imports);
                return PlaceholderUtils.asX4Document(imports);
            } else if (imports.isEmpty()) {
                status.setTimeoutExceed();
                return X4DocumentFactory.createX4Document("<Empty/>", UTF_8.name(), "application/xml");
            } else {
                return add(imports);
            }
        } catch (Exception e) {
            return error(e);
        }
    }

    @AdapterOperation(name = "Refresh")
    public X4Document refresh() {
        try {
            storage.refreshFromStorage();
            return getAll();
        } catch (Exception e) {
            return error(e);
        }
    }

    /**
     * Checks the imported groups against the stored ones and reports keys whose type differs, one
     * line per group as "group=[key, ...]" (SimpleEntry and Set toString). Example: key port
     * stored in group db with one type and imported with another gives "db=[port]". Keys present
     * on only one side are not conflicts.
     */
    private Optional<String> validate(Map<String, Set<Placeholder>> candidate, Map<String, Set<Placeholder>> reference) {
        String errorMessage = reference.entrySet().stream()
                .map(e -> new SimpleEntry<>(e.getKey(), validate(candidate.getOrDefault(e.getKey(), emptySet()), e.getValue())))
                .filter(e -> !e.getValue().isEmpty()).map(Object::toString).collect(joining("\n"));

        // An empty joined string means that no group had a conflict.
        if (errorMessage != null && !errorMessage.isEmpty()) {
            return Optional.of("Type conflicts detected in groups=[keys]:\n" + errorMessage);
        }
        return Optional.empty();
    }

    private Set<String> validate(Set<Placeholder> candidate, Set<Placeholder> reference) {
        // A group that is missing from the import, or empty in it, has nothing to compare.
        return candidate.isEmpty() ? EMPTY_SET
                : reference.stream().filter(p -> !validate(find(p.key, candidate), p)).map(p -> p.key).collect(toSet());
    }

    private boolean validate(Optional<Placeholder> candidate, Placeholder reference) {
        // A key absent from the import is never a conflict. Only a differing type is.
        return !candidate.isPresent() || reference.type.equals(candidate.get().type);
    }

    private Optional<Placeholder> find(String key, Set<Placeholder> values) {
        // If several placeholders share the key, the first one found is used.
        return values.stream().filter(p -> p.key.equals(key)).findFirst();
    }

    @AdapterOperation(name = "Export")
    public X4Document doExport(X4Document input) {
        try {
            // The input is ignored, and every stored group is exported.
            return getAll();
        } catch (Exception e) {
            return error(e);
        }
    }

    @AdapterOperation(name = "Get")
    public X4Document doGet(X4Document input) {
        try {
            // Uses the same group-name selection as RemoveGroups, and the names are passed to the
            // storage as they are.
            return get(DOM4jUtils.selectNodes(input.getAsDocument(), "/*/Group/@name").stream().map(Node::getStringValue).collect(toSet()));
        } catch (DocumentException | PlaceholderStorageException e) {
            return error(e);
        }
    }

    /**
     * The shared failure path: the exception is logged, the status is marked as error, and the
     * exception is returned as the document.
     */
    private X4Document error(Throwable e) {
        LOGGER.error("Adapter terminated with error", e);
        status.setError();
        return X4DocumentFactory.createX4Document(e);
    }

    private X4Document getAll() throws PlaceholderStorageException {
        return get(storage.getAllGroupNames());
    }

    private X4Document get(Set<String> groups) throws PlaceholderStorageException {
        return PlaceholderUtils.asX4Document(storage.getAll(groups));
    }

}
