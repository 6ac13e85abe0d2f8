package de.lanritro.integration.adapter.placeholder;

import static java.util.Collections.emptyMap;
import static java.util.Collections.emptySet;
import static java.util.stream.Collectors.toSet;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.integration.adapter.core.ProcessContext;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.engine.placeholder.PlaceholderStorage.Placeholder;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.StringUtils;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the custom placeholders kept in the current process context under
 * CUSTOM_PLACEHOLDER_PROCESS_CONTEXT_KEY, stored as flat "PARAM_group_key" entries.
 */
@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(displayName = "Custom Placeholder Initializer", category = "X4 Tools",
        description = "Manages placeholders in current process.", configurationBeanClass = ProcessPlaceholderAdapter.Configuration.class,
        version = "1.0.0")
public class ProcessPlaceholderAdapter implements Adapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessPlaceholderAdapter.class);

    /**
     * Group and key start with a letter and contain no underscore, so "PARAM_db_host" splits
     * unambiguously into "db" and "host". Names containing underscores never match and are left
     * out of exports. Quotes cannot match either, which keeps the group name safe inside the XPath
     * literal in addGroupElement.
     */
    private static final Pattern PARAM_PATTERN = Pattern.compile("^PARAM_([a-zA-Z][a-zA-Z0-9.\\-]*)_([a-zA-Z][a-zA-Z0-9.\\-]*)$");

    public class Configuration {

        @AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "groups",
                description = "List of placeholder groups to be used.", optional = true)
        Set<String> groups = emptySet();

        public Set<String> getGroups() {
            return groups;
        }

        public void setGroups(String groups) {
            // Splits on whitespace, commas and semicolons and drops empty pieces. For example, "a,
            // b;;c" gives {a, b, c}. groups must not be null.
            this.groups = Stream.of(groups.split("[\\s,;]")).map(String::trim).filter(StringUtils::isNotEmpty).collect(toSet());
        }

    }

    private Configuration config = new Configuration();

    private Status status;

    public void init(Status status, long actionId) throws AdapterException {
        this.status = status;
    }

    @Override
    public Configuration getConfigurationBean() {
        return config;
    }

    @Override
    public void cleanup() throws AdapterException {
    }

    @Deprecated
    @AdapterOperation(name = "Load")
    public X4Document doLoad(X4Document input) {
        LOGGER.warn(
                "Custom Placeholder Initializer: the load operation is deprecated and has no effect - custom placeholders are always present. It will be removed in a future release.");
        // Returns the input unchanged.
        return input;
    }

    @Deprecated
    @AdapterOperation(name = "Unload")
    public X4Document doUnload(X4Document input) {
        LOGGER.warn(
                "Custom Placeholder Initializer: the unload operation is deprecated and has no effect - custom placeholders are always present. It will be removed in a future release.");
        return input;
    }

    @AdapterOperation(name = "LoadFromXML")
    public X4Document doLoadFromXML(X4Document input) {
        try {
            load(PlaceholderUtils.fromX4Document(input));
            // Answers with all custom placeholders of the process, not only the ones just loaded.
            return doExport(null);
        } catch (DocumentException e) {
            return error(e);
        }
    }

    @AdapterOperation(name = "UnloadFromXML")
    public X4Document doUnloadFromXML(X4Document input) {
        try {
            Optional<Map<String, String>> placeholders = PlaceholderUtils.getCustomPlaceholdersFromProcessContext();
            if (placeholders.isPresent()) {
                // Keys are flattened the same way load(..) stores them, and values in the input
                // are ignored. Without an engine context nothing is removed.
                PlaceholderUtils.toParameterMap(PlaceholderUtils.fromX4Document(input)).keySet().forEach(placeholders.get()::remove);
            }
            return doExport(null);
        } catch (DocumentException e) {
            return error(e);
        }
    }

    @AdapterOperation(name = "Export")
    public X4Document doExport(X4Document input) {
        // The input is ignored. Without an engine context the answer is an empty Placeholder root.
        return asX4Document(PlaceholderUtils.getCustomPlaceholdersFromProcessContext().orElse(emptyMap()));
    }

    @SuppressWarnings("unchecked")
    private void load(Map<String, Set<Placeholder>> placeholder) {
        Map<String, String> parameter = PlaceholderUtils.toParameterMap(placeholder);
        if (parameter.isEmpty()) {
            // Setting no placeholder:
            status.setTimeoutExceed();
        } else {
            try {
                // The first load stores the freshly built map itself, and later loads merge into
                // it, overwriting equal keys. An engine context is required.
                Map<String, String> existing = (Map<String, String>) ProcessContext.getEngineContext().getProcessCTXParams()
                        .putIfAbsent(PlaceholderUtils.CUSTOM_PLACEHOLDER_PROCESS_CONTEXT_KEY, parameter);
                if (existing != null) {
                    existing.putAll(parameter);
                }
            } catch (ClassCastException e) {
                // Thrown only when the entry holds something other than a Map.
                throw new AssertionError(PlaceholderUtils.ASSERTION_ERROR_MESSAGE);
            }
        }
    }

    private X4Document asX4Document(Map<String, String> placeholder) {
        return X4DocumentFactory.createX4Document(placeholder.entrySet().stream()
                .collect(this::createDocumentWithRootElement, this::addGroupElement, PlaceholderUtils::combine));
    }

    private Document createDocumentWithRootElement() {
        return DOM4jUtils.createDocumentWithRootElement("Placeholder");
    }

    private void addGroupElement(Document doc, Map.Entry<String, String> entry) {
        Matcher matcher = PARAM_PATTERN.matcher(entry.getKey());
        if (matcher.matches()) { // Only valid custom placeholders
            Element rootElement = doc.getRootElement();
            String groupName = matcher.group(1);
            String key = matcher.group(2);
            // Reuses the Group element of an already seen group name, so the keys of one group end
            // up together whatever the map order is.
            Element groupElement = Optional
                    .ofNullable((Element) rootElement.selectSingleNode(
                            "Group" + "[@" + "name" + "='" + groupName + "']"))
                    .orElseGet(() -> rootElement.addElement("Group").addAttribute("name",
                            groupName));
            groupElement.addElement("Key").addAttribute("name", key).setText(entry.getValue());
        }
    }

    private X4Document error(Throwable e) {
        LOGGER.error("Adapter terminated with error", e);
        status.setError();
        return X4DocumentFactory.createX4Document(e);
    }

}
