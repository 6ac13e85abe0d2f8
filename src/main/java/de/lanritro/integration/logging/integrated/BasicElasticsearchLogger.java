package de.lanritro.integration.logging.integrated;

import de.lanritro.Copyright;
import de.lanritro.integration.logging.events.BasicEvent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends event data to an Elasticsearch instance.
 * <p>
 * Configuration:<br>
 * url - the connection-URL, e.g. http://localhost:9200/<br>
 * index - the index name, may be a pattern (default: x4-monitor-%{+yyyy.MM.dd})<br>
 * initializeKibana - initialize a kibana index-pattern (default: false)<br>
 * kibanaIndex - kibana index to use if initializeKibana is true (default: .kibana)
 * batchSize - upper limit for events in one elasticsearch _bulk submission (default: 100)
 * batchTimeout - time to wait for batch to fill up (default: 100ms)
 * queueSize - capacity of the element queue, upper limit of heap pressure (default: 25000)
 * <p>
 * Index pattern format specification:<br>
 * %{+[pattern]} prints a timestamp at submission time in java-format specified in pattern<br>
 * {} is escaped as \{, + is escaped as \+<br>
 * Note: The timestamp omits the timezone, so multiple different zones may end up on the same index.<br>
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public abstract class BasicElasticsearchLogger{

    protected static final Logger LOGGER = LoggerFactory.getLogger(ElasticsearchLogger.class);
    /**
     * Group 1 captures the date format between "%{+" and "}". Inside it, a backslash may escape
     * "}", "+" or "{".
     */
    protected static final Pattern DATE_PATTERN = Pattern.compile("%\\{\\+(([^\\\\\\}]|\\\\[\\}\\+\\{]?)*)\\}", Pattern.MULTILINE);
    /**
     * The index must be non-empty and contain no "/", since subclasses put it into URL paths.
     */
    private static final String VALIDATE_INDEX = "^[^/]+$";


    protected final Optional<DateTimeFormatter> formatter;
    protected final String index;
    protected final boolean validConfiguration;

    public BasicElasticsearchLogger(Element config) {
        index = Optional.ofNullable(config.attributeValue("index")).orElse("x4-monitor-%{+yyyy.MM.dd}");

        Matcher matcher = DATE_PATTERN.matcher(index);
        // Only the first %{+...} placeholder supplies the format. Timestamps use the system
        // default zone.
        formatter = Optional.ofNullable(matcher.find() ? DateTimeFormatter.ofPattern(matcher.group(1)).withZone(ZoneId.systemDefault()) : null);

        // An invalid index does not throw: the logger is still built but drops every event in
        // on().
        validConfiguration = validateConfiguration();

        if (!validConfiguration) {
            LOGGER.warn("Invalid configuration: Elasticsearch logging will be disabled.");
        }

    }

    /**
     * Final, so every subclass keeps the validity check. Events are silently dropped while the
     * configuration is invalid.
     */
    public final void on(BasicEvent event) {
        if (!validConfiguration) {
            return;
        }

        submitEvent(event);
    }

    /**
     * With the default index, this yields "x4-monitor-" followed by the current date in
     * yyyy.MM.dd. Without a placeholder, the index is returned unchanged.
     */
    protected String getCurrentIndex() {
        return getFormatedIndex(formatter.map(f -> f.format(Instant.now())).orElse(index));
    }

    protected String getWildcardIndex() {
        return getFormatedIndex("*");
    }

    /**
     * Every placeholder gets the same replacement, although only the first one's format was
     * parsed.
     */
    private String getFormatedIndex(String replacement) {
        String currentIndex = index;
        if (formatter.isPresent()) {
            currentIndex = index.replaceAll(DATE_PATTERN.pattern(), replacement);
        }

        return currentIndex;
    }

    protected String urlEncodedType(BasicEvent event) {
        try {
            return URLEncoder.encode(event.getEventType(), StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a standard charset on every Java platform, so this is not expected to be
            // reached.
            throw new AssertionError("UTF-8 should be supported.", e);
        }
    }

    private boolean validateConfiguration() {
        if (!validateIndex()) {
            return false;
        }

        return true;
    }

    private boolean validateIndex() {
        boolean valid = index.matches(VALIDATE_INDEX);
        if (!valid) {
            LOGGER.warn("Invalid index configuration \"" + index + "\".");
        }

        return valid;
    }

    /**
     * Do the actual submission of the event to elasticsearch
     * @param event the event to submit
     */
    protected abstract void submitEvent(BasicEvent event);

}
