package de.lanritro.integration.adapter.placeholder;

import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;
import static java.util.stream.Collectors.toSet;

import de.lanritro.integration.adapter.core.ProcessContext;
import de.lanritro.integration.engine.context.api.EngineContext;
import de.lanritro.integration.engine.placeholder.PlaceholderStorage;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.xml.transform.Transformer;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Conversions between the placeholder XML, the storage map (group to placeholders) and the flat
 * process-context maps keyed "PARAM_group_key".
 */
public class PlaceholderUtils {

    /**
     * Each of these process-context entries holds a mutable Map<String, String>, created on first
     * access.
     */
    public static final String CUSTOM_PLACEHOLDER_PROCESS_CONTEXT_KEY = "__CUSTOM_PLACEHOLDER";

    public static final String DEFAULT_PLACEHOLDER_PROCESS_CONTEXT_KEY = "__PROCESS_PLACEHOLDER";

    /**
     * Appended to the entry name, so the message reads "<name> should always contain ...".
     */
    static final String ASSERTION_ERROR_MESSAGE = " should always contain a Map<String, String>.";

    private static final String VALUE_DELIMITER = " ";

    /**
     * After splitting on spaces, "%20" inside a piece becomes a literal space. For example, "a
     * b%20c" gives ["a", "b c"].
     */
    private static final String VALUE_DELIMITER_ESCAPING = "%20";

    private static final Pattern VALUE_DELIMITER_PATTERN = Pattern.compile(VALUE_DELIMITER);

    /**
     * Parameter names starting with one of these prefixes get their value passed to XSLT as a list
     * of strings.
     */
    private static final List<String> SUPPORT_STRING_ARRAYS = Collections
            .unmodifiableList(Arrays.asList("REQUEST_PARAMETER", "REQUEST_HEADER", "REQUEST_VARIABLE"));

    private static final String ELEMENT_PLACEHOLDER = "Placeholder";

    private static final String ELEMENT_GROUP = "Group";

    private static final String ELEMENT_KEY = "Key";

    private static final String ATTRIBUTE_NAME = "name";

    private static final String ATTRIBUTE_TYPE = "type";

    private PlaceholderUtils() {
    }

    /**
     * Writes to the process placeholders, not the custom ones. It needs an engine context for the
     * current thread, because the map lookup dereferences it.
     */
    public static void setPlaceholder(String name, String value) {
        updateProcessContextPlaceholders(Collections.singletonMap(name, value));
    }

    /**
     * Reads only the process placeholders. The result is empty when there is no engine context,
     * when that map is empty, or when the value is null.
     */
    public static Optional<String> getPlaceholder(String name) {
        return getProcessContextPlaceholders()
                .filter(placeholders -> placeholders.containsKey(name))
                .map(placeholders -> placeholders.get(name));
    }

    public static Optional<UUID> getPlaceholderAsUuid(String name) {
        // A value that is not a UUID string makes UUID.fromString throw IllegalArgumentException.
        return getPlaceholder(name).map(UUID::fromString);
    }

    public static Map<String, Set<PlaceholderStorage.Placeholder>> fromX4Document(X4Document input)
            throws DocumentException {
        return fromDocument(input.getAsDocument());
    }

    /**
     * Parses a document like:
     *
     * <pre>
     * &lt;Placeholder>
     *     &lt;Group name="Groupname">
     *         &lt;Key name="Keyname">Value&lt;/Key>
     *         &lt;Key name="Keyname">Value&lt;/Key>
     *         ...
     *     &lt;/Group>
     *     ...
     * &lt;/Placeholder>
     * </pre>
     *
     * into a {@link Map} of {@link PlaceholderStorage.Placeholder} values.<br>
     * This method doesn't check whether the values are valid.
     */
    public static Map<String, Set<PlaceholderStorage.Placeholder>> fromDocument(Document input) {
        // Duplicate group names make toMap throw IllegalStateException. Only Group elements
        // directly below the root are read, and the root's name is not checked.
        return DOM4jUtils.elements(input.getRootElement(), ELEMENT_GROUP).stream().collect(toMap(PlaceholderUtils::attributeNameValue,
                PlaceholderUtils::createPlaceholderSet));
    }

    private static String attributeNameValue(Element e) {
        return e.attributeValue(ATTRIBUTE_NAME);
    }

    public static Map<String, String> toParameterMap(Map<String, Set<PlaceholderStorage.Placeholder>> placeholder) {
        Map<String, String> result = new HashMap<>();
        // Flattens to "PARAM_" + group + "_" + key. For example, group "db" with key "host" gives
        // "PARAM_db_host". Equal flat keys from different groups overwrite each other.
        placeholder.entrySet().stream().map(PlaceholderUtils::toParameterMap).forEach(result::putAll);
        return result;
    }

    private static Map<String, String> toParameterMap(Map.Entry<String, Set<PlaceholderStorage.Placeholder>> entry) {
        String placeholderGroup = entry.getKey();
        // Two placeholders with the same key in one group make toMap throw IllegalStateException.
        // A null value throws NullPointerException.
        return entry.getValue().stream().collect(toMap(placeholder -> createPlaceholderKey(placeholderGroup, placeholder),
                placeholder -> placeholder.value));
    }

    private static String createPlaceholderKey(String placeholderGroup, PlaceholderStorage.Placeholder placeholder) {
        return "PARAM_" + placeholderGroup + '_' + placeholder.key;
    }

    public static X4Document asX4Document(Map<String, Set<PlaceholderStorage.Placeholder>> placeholder) {
        // Uses three-argument collect on a sequential stream: one document is built and every
        // group is appended to it. combine throws if this ever runs in parallel.
        return X4DocumentFactory.createX4Document(placeholder.entrySet().stream()
                .collect(PlaceholderUtils::createDocumentWithRootElement, PlaceholderUtils::addGroupElement, PlaceholderUtils::combine));
    }

    /**
     * Gets the custom placeholders from the process context for the current thread, if there is an engine context.
     * Otherwise, an empty {@link Optional} will be returned.
     *
     * @return The custom placeholders.
     */
    public static Optional<Map<String, String>> getCustomPlaceholdersFromProcessContext() {
        // Empty only when there is no engine context. Otherwise the custom map is created if
        // missing and returned even when it is empty.
        return Optional.ofNullable(ProcessContext.getEngineContext()).map(PlaceholderUtils::getCustomPlaceholdersFromProcessContext);
    }

    /**
     * Gets the process placeholders from the process context for the current thread, if there are any.
     * Otherwise, an empty {@link Optional} will be returned.
     *
     * @return The process placeholders.
     */
    public static Optional<Map<String, String>> getProcessContextPlaceholders() {
        // Unlike the custom getter, an empty process map is reported as an empty Optional.
        return Optional.ofNullable(ProcessContext.getEngineContext()).map(PlaceholderUtils::getProcessContextPlaceholders).map(PlaceholderUtils::emptyContextPlaceholderCheck);
    }

    private static Map<String, String> emptyContextPlaceholderCheck(Map<String, String> placeholders) {
        if (placeholders.isEmpty()) {
            // Returning null from the mapping function makes Optional.map yield empty.
            return null;
        } else {
            return placeholders;
        }
    }

    public static Map<String, String> getCustomPlaceholdersFromProcessContext(EngineContext engineContext) {
        return getMapFromProcessContext(engineContext, CUSTOM_PLACEHOLDER_PROCESS_CONTEXT_KEY);
    }

    public static Map<String, String> getProcessContextPlaceholders(EngineContext engineContext) {
        return getMapFromProcessContext(engineContext, DEFAULT_PLACEHOLDER_PROCESS_CONTEXT_KEY);
    }

    public static void updateProcessContextPlaceholders(Map<String, String> processContextPlaceholders) {
        updateProcessContextPlaceholders(ProcessContext.getEngineContext(), processContextPlaceholders);
    }

    public static void updateProcessContextPlaceholders(EngineContext engineContext, Map<String, String> processContextPlaceholders) {
        // Merges into the process map, overwriting equal names, and creates the map on first use.
        getMapFromProcessContext(engineContext, DEFAULT_PLACEHOLDER_PROCESS_CONTEXT_KEY).putAll(processContextPlaceholders);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> getMapFromProcessContext(EngineContext engineContext, String name) {
        try {
            Map<String, Object> processContextParameter = engineContext.getProcessCTXParams();
            // Created on demand so that callers can always write into the returned map.
            if (!processContextParameter.containsKey(name)) {
                processContextParameter.put(name, new HashMap<String, String>());
            }
            // Because generics are erased, the cast only fails when the entry is not a Map at all.
            // Wrongly typed contents surface later, at the caller.
            return (Map<String, String>) processContextParameter.get(name);
        } catch (ClassCastException e) {
            throw new IllegalStateException(name + ASSERTION_ERROR_MESSAGE);
        }
    }

    /**
     * Adds one value of an HTTP request placeholder; null values are left out. Repeated keys
     * collect their values separated by spaces. For the keys passed to XSLT as lists, spaces inside
     * a value become "%20", so setXsltParameter splits the values apart again.
     */
    public static void addHttpRequestPlaceholder(Map<String, String> map, String key, String value) {
        if (value != null) {
            String entry = isStringArraySupported(key) ? value.replace(VALUE_DELIMITER, VALUE_DELIMITER_ESCAPING) : value;
            map.merge(key, entry, (left, right) -> left + VALUE_DELIMITER + right);
        }
    }

    public static void setXsltParameters(Transformer transformer, Map<String, String> placeholders) {
        placeholders.forEach((name, value) -> setXsltParameter(transformer, name, value));
    }

    private static void setXsltParameter(Transformer transformer, String name, String values) {
        // Null values are skipped, so the transformer keeps any value set earlier for that name.
        if (values != null) {
            boolean supportStringArray = isStringArraySupported(name);
            if (supportStringArray) {
                transformer.setParameter(name, VALUE_DELIMITER_PATTERN.splitAsStream(values).map(value -> value.replace(VALUE_DELIMITER_ESCAPING, VALUE_DELIMITER)).collect(toList()));
            } else {
                transformer.setParameter(name, values);
            }
        }
    }

    private static boolean isStringArraySupported(String parameterName) {
        // Prefix match done with reduce. The combiner is only used for parallel streams, never
        // here.
        return SUPPORT_STRING_ARRAYS.stream().reduce(false,
                (matched, prefix) -> matched || parameterName.startsWith(prefix),
                PlaceholderUtils::combine);
    }

    private static Document createDocumentWithRootElement() {
        return DOM4jUtils.createDocumentWithRootElement(ELEMENT_PLACEHOLDER);
    }

    private static void addGroupElement(Document doc, Map.Entry<String, Set<PlaceholderStorage.Placeholder>> entry) {
        Element group = doc.getRootElement().addElement(ELEMENT_GROUP).addAttribute(ATTRIBUTE_NAME, entry.getKey());
        entry.getValue().stream()
                .forEach(p -> group.addElement(ELEMENT_KEY).addAttribute(ATTRIBUTE_NAME, p.key).addAttribute(ATTRIBUTE_TYPE, p.type.name())
                        .setText(p.value));
    }

    /**
     * Does not support parallel streams. <br>
     * Throws an {@link UnsupportedOperationException} if this method is called.
     */
    static <T> T combine(T left, T right) {
        throw new UnsupportedOperationException(
                "Method combine(..) should never be called: Parallel streams are not supported.");
    }

    private static Set<PlaceholderStorage.Placeholder> createPlaceholderSet(Element group) {
        return DOM4jUtils.elements(group, ELEMENT_KEY).stream().map(PlaceholderUtils::createPlaceholder).collect(toSet());
    }

    private static PlaceholderStorage.Placeholder createPlaceholder(Element key) {
        // A missing type defaults to String, and an unknown type name makes valueOf throw
        // IllegalArgumentException. The value is the element's full text, "" when the element is
        // empty.
        return new PlaceholderStorage.Placeholder(key.attributeValue(ATTRIBUTE_NAME), key.getStringValue(),
                PlaceholderStorage.Placeholder.Type.valueOf(key.attributeValue(ATTRIBUTE_TYPE, PlaceholderStorage.Placeholder.Type.String.name())));
    }

}
