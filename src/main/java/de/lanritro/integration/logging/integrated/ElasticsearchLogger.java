/*
 * Ships events to Elasticsearch through a bounded in-memory queue and one background worker.
 * submitEvent serializes each event on the caller's thread and queues it behind a SoftReference.
 * Persistent events also get a hard reference so the garbage collector cannot drop them while they
 * wait. The constructor queues three tasks on a single-thread executor, which run in order: the
 * index template PUT, the optional Kibana setup, and the first batchTask. Each batchTask submits
 * the next one when it ends, so the worker loops for the life of the logger, posting up to
 * batchSize events per _bulk request.
 */
package de.lanritro.integration.logging.integrated;

import de.lanritro.Copyright;
import de.lanritro.integration.logging.events.BasicEvent;
import de.lanritro.integration.logging.events.io.JsonWriter;
import de.lanritro.integration.logging.integrated.filter.WildcardEventFilter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.dom4j.Element;

@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class ElasticsearchLogger extends BasicElasticsearchLogger {


	/**
	 * No equals or hashCode is declared, so the hard-reference set tracks instances by identity.
	 */
	private static class StringifiedEvent {

        public final String eventData;
        public final String eventType;

        public StringifiedEvent(String eventData, String eventType) {
            this.eventData = eventData;
            this.eventType = eventType;
        }
    }


	/**
	 * %1s receives the wildcard index. The template disables _all and maps every string field to
	 * text with fielddata, plus a raw keyword subfield that ignores values longer than 512
	 * characters.
	 */
	protected static final String INDEX_MAPPING_TEMPLATE =
		"{\"template\": \"%1s\"," +
			"\"mappings\": {" +
				"\"_default_\": {" +
					"\"_all\": {" +
						"\"enabled\": false" +
					"}," +
					"\"dynamic_templates\": [{" +
						"\"string\":{" +
							"\"match_mapping_type\":\"string\"," +
							"\"mapping\":{" +
								"\"type\":\"text\"," +
								"\"fielddata\":true," +
								"\"fields\":{" +
									"\"raw\":{" +
										"\"type\":\"keyword\"," +
										"\"ignore_above\":512" +
									"}" +
								"}" +
							"}" +
						"}" +
					"}]" +
				"}" +
			"}" +
		"}";

	protected final String url;
	protected final int batchSize;
	protected final long batchTimeout;
	protected final int queueSize;
	protected final String kibanaIndex;
	protected final boolean initializeKibana;

	/**
	 * Having one thread serializes the three startup tasks and every batch, so batches never run
	 * concurrently.
	 */
	private final ExecutorService pool = Executors.newSingleThreadExecutor();
	/**
	 * Bounded to queueSize, so put() in submitEvent blocks once that many events are waiting.
	 */
	private final BlockingQueue<SoftReference<StringifiedEvent>> queue;

    // we want to avoid collection of persistent events. Therefore we need a hard reference to all persistent events
    private final Set<StringifiedEvent> hardReferences = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final List<String> persistentEvents = new ArrayList<>();
    /**
     * Both lists are filled from the NonPersistentEvents configuration by
     * WildcardEventFilter.extractWildcards.
     */
    private final List<String> nonPersistentEvents = new ArrayList<>();
    private final List<String> wildcards = new ArrayList<>();

    public ElasticsearchLogger(Element config) {
		super(config);

		url = Optional.ofNullable(config.attributeValue("url")).orElse("http://localhost:9200")
				.replaceAll("([^/])$", "$1/");

        batchSize = getConfiguredInt(config, "batchSize", 100, 1);
        // A minimum of 0 allows a zero timeout, so poll returns at once when the queue is empty.
        batchTimeout = getConfiguredInt(config, "batchTimeout", 100, 0);
        queueSize = getConfiguredInt(config, "queueSize", 25_000, 1);
        queue = new LinkedBlockingQueue<>(queueSize);

		kibanaIndex = Optional.ofNullable(config.attributeValue("kibanaIndex")).orElse(".kibana");
		initializeKibana = Boolean.parseBoolean(Optional
				.ofNullable(config.attributeValue("initializeKibana")).orElse("false"));

        config.selectNodes("NonPersistentEvents/NonPersistentEvent").forEach(this::initNonPersistentEvents);

        // Queued before batchTask, so the template and Kibana setup finish before the first bulk
        // post.
        pool.submit(this::initializeIndex);
		pool.submit(this::initializeKibana);

		pool.submit(this::batchTask);
    }

    /**
     * Non-numeric values fall back to the default with a warning, and values below the minimum are
     * raised to it. Example: "abc" gives 100, and "-5" with minimum 1 gives 1.
     */
    private int getConfiguredInt(Element config, String name, int defaultValue, int minimum) {
        int tryValue = defaultValue;
        try {
            tryValue = Integer.parseInt(Optional.ofNullable(config.attributeValue(name)).orElse(String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            LOGGER.warn("Invalid " + name +". Default value will be used.", e);
        }

        return tryValue < minimum ? minimum : tryValue;
    }

	private void initNonPersistentEvents(Object object) {
        Element e = (Element) object;
        WildcardEventFilter.extractWildcards(e, wildcards, nonPersistentEvents);
    }

    private boolean isPersistentEvent(BasicEvent event) {
        return !isNonPersistentEvent(event);
    }

    private boolean isNonPersistentEvent(BasicEvent event) {
        return WildcardEventFilter.matches(
            event.getEventType(), wildcards, nonPersistentEvents, persistentEvents);
    }

	private void initializeIndex() {
		try {
			HttpClient httpClient = new HttpClient();
			PutMethod put = new PutMethod(url + "_template/" + getWildcardIndex());
			put.setRequestEntity(new StringRequestEntity(String.format(INDEX_MAPPING_TEMPLATE, getWildcardIndex()), "application/json", "UTF-8"));

			// Any status other than 200 is only logged; batching starts anyway.
			int status = httpClient.executeMethod(put);
			if (status != 200) {
				throw new HttpException("Response terminated with HTTP status " + status + ": " + put.getStatusText());
			}
		} catch (IOException e) {
			LOGGER.error("Could not initialize index mapping.", e);
		}
	}

	private void initializeKibana() {
		if (!initializeKibana) {
			return;
		}

		try {
			GetMethod get = new GetMethod(url + "/" + kibanaIndex + "/index-pattern/" + getWildcardIndex());
			// Passing false keeps a 404 from throwing, so the status can be checked below.
			submit(get, false);

			// get returned 404
			if (get.getStatusCode() == 404) {
				try(BufferedReader buffer = new BufferedReader(new InputStreamReader(this.getClass().getClassLoader()
						.getResourceAsStream("de/lanritro/integration/logging/integrated/kibana.json")))) {

					// The trailing newline is needed because an Elasticsearch _bulk body must end
					// with one.
					String batch = buffer.lines()
							.map((l) -> l.replace("${kibanaIndex}", kibanaIndex).replace("${x4Index}", getWildcardIndex()))
							.collect(Collectors.joining("\n")) + "\n";

					PostMethod post = new PostMethod(url + "_bulk");
					post.setRequestEntity(new StringRequestEntity(batch, "application/json", "UTF-8"));
					submit(post);
				}
			}

		} catch (IOException e) {
			LOGGER.error("Could not initialize kibana settings.", e);
		}
	}

    private void batchTask() {
		try {
            int collectedEvents = 0;

			StringBuilder bulk = new StringBuilder();
			SoftReference<StringifiedEvent> reference;
			// Stops at batchSize events or when a poll waits batchTimeout ms with nothing
			// arriving. Example: batchSize 100 and timeout 100: if 3 events arrive and then the
			// queue stays idle for 100 ms, those 3 are sent.
			while (collectedEvents < batchSize && (reference = queue.poll(this.batchTimeout, TimeUnit.MILLISECONDS)) != null) {

				StringifiedEvent event = reference.get();

				// Only non-persistent events can be cleared here, because persistent ones are
				// still held in hardReferences.
				if (event == null) {
                    LOGGER.warn("Lost non-persistent event.");
                    continue;
				}

				// this event is no longer persistent
				hardReferences.remove(event);

				// The index is computed per event, so a batch that spans a date change can write
				// to two dated indices.
				String metadata = "{\"index\":{\"_index\":\"" + getCurrentIndex()
						+ "\", \"_type\":\"" + event.eventType + "\"}}";

				bulk.append(metadata).append("\n").append(event.eventData).append("\n");

                collectedEvents++;
			}

            if (collectedEvents > 0) {
				PostMethod post = new PostMethod(url + "_bulk");
				post.setRequestEntity(new StringRequestEntity(bulk.toString(), "application/json", "UTF-8"));
				submit(post);
			}
        } catch (Throwable e) {
            LOGGER.error("Failed to submit events to elasticsearch. Events gone forever.", e);
        } finally {
			// Resubmitting in finally keeps the worker loop alive after errors.
			pool.submit(this::batchTask);
		}
	}

	private void submit(HttpMethodBase method) throws HttpException, IOException {
        submit(method, true);
    }

		/**
		 * A new HttpClient is created per request; only statuses above 299 throw, and only when
		 * throwException is true.
		 */
		private void submit(HttpMethodBase method, boolean throwException) throws HttpException, IOException {
			HttpClient httpClient = new HttpClient();

        int status = httpClient.executeMethod(method);
        if (throwException && status > 299) {
            throw new HttpException("Response terminated with HTTP status " + status + ": " + method.getStatusText());
        }
    }

	/**
     * Queues the event as non persistent event and creates a hard reference to the event if it is persistent.
     * @param event the event to submit
     */
    @Override
    protected void submitEvent(BasicEvent event) {
        try {
            // Serialization happens before queueing, so the queue holds JSON strings rather than
            // live events.
            StringifiedEvent stringifiedEvent = new StringifiedEvent(JsonWriter.writeWithoutBlobs(event), event.getEventType());
            boolean persistentEvent = isPersistentEvent(event);

            // keep a hard reference to persistent events to avoid GC
            if (persistentEvent) {
                hardReferences.add(stringifiedEvent);
            }
            try {
                queue.put(new SoftReference<>(stringifiedEvent));
            } catch (InterruptedException e) {
                // Drops the hard reference for an event that never entered the queue, so it cannot
                // linger in the set.
                hardReferences.remove(stringifiedEvent);
                throw e;
            }
        } catch (InterruptedException e) {
            // An interrupted caller loses this event; the interruption is only logged.
            LOGGER.warn("Failed to insert event into queue.", e);
        }
    }
}
