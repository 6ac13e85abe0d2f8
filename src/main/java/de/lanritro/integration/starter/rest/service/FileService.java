/*
 * Serves x4db repository files for GET requests, building the file path from a template in the
 * "path" attribute. The constructor splits the template into constant text and <id> placeholders,
 * turns each piece into a builder function and records the placeholder ids. execute collects
 * values for those ids from the routed path parts, concatenates the builders' output into an x4db
 * URL and streams the file with cache and content-type headers. A missing variable, an unparsable
 * URL, an absent file or a read failure each end in a not-found response and an unsuccessful
 * routing log entry.
 */
package de.lanritro.integration.starter.rest.service;

import de.lanritro.Copyright;
import de.lanritro.integration.starter.rest.AccessCheck;
import de.lanritro.integration.starter.rest.AccessDeniedException;
import de.lanritro.integration.starter.rest.MethodNotAllowedException;
import de.lanritro.integration.starter.rest.PathPart;
import de.lanritro.integration.starter.rest.Service;
import de.lanritro.integration.starter.rest.logging.HttpLog;
import de.lanritro.integration.starter.rest.logging.http.HttpLogInfo;
import de.lanritro.integration.starter.rest.logging.http.RequestFailureCause;
import de.lanritro.integration.urlhandlers.x4db.URLX4dbClient;
import de.lanritro.integration.util.StreamUtil;
import de.lanritro.x4.server.project.repository.GlobalAccess;
import de.lanritro.x4.server.project.repository.internal.beans.X4dbRelativeFilePath;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Spliterator;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class FileService extends Service {

	private static final Logger LOGGER = LoggerFactory.getLogger(FileService.class);
	/**
	 * Keys are lower-case suffixes with the dot included, and the lookup in addContentType uses
	 * endsWith, so it is case-sensitive and ".PNG" matches nothing.
	 */
	private final static Map<String, String> SUFFIX_CONTENTTYPE = new HashMap<String, String>();
	public static final String TYPE_ID = "File";

	private final AccessCheck accessCheck;
	/**
	 * Placeholder ids from the template, filled only during construction by makeVariablePart;
	 * makeValueMap seeds each of them with an empty list.
	 */
	private Set<String> expectedIds = new HashSet<>();
	/**
	 * Functions in template order, each mapping the variable values to one piece of the URL;
	 * makePath joins their outputs with no separator.
	 */
	private List<Function<Map<String, List<String>>, String>> builders = new ArrayList<>();

	public FileService(Element config, AccessCheck defaultAccess) {
		accessCheck = new AccessCheck(config, defaultAccess);
		String url = config.attributeValue("path");
		if (url == null) {
			throw new NullPointerException("path is a mandatory attribute for a File service");
		}
		if (!url.startsWith("x4db:")) {
			throw new IllegalArgumentException("the path has to start with x4db:");
		}
		makeBuilders(url);
	}

	static {
		SUFFIX_CONTENTTYPE.put(".txt", "text/plain");
		SUFFIX_CONTENTTYPE.put(".html", "text/html");
		SUFFIX_CONTENTTYPE.put(".htm", "text/html");
		SUFFIX_CONTENTTYPE.put(".csv", "text/comma-separated-values");
		SUFFIX_CONTENTTYPE.put(".tsv", "text/tab-separated-values");
		SUFFIX_CONTENTTYPE.put(".css", "text/css");
		SUFFIX_CONTENTTYPE.put(".js", "text/javascript");
		SUFFIX_CONTENTTYPE.put(".xml", "text/xml");
		SUFFIX_CONTENTTYPE.put(".png", "image/png");
		SUFFIX_CONTENTTYPE.put(".gif", "image/gif");
		SUFFIX_CONTENTTYPE.put(".jpg", "image/jpeg");
		SUFFIX_CONTENTTYPE.put(".jpeg", "image/jpeg");
		SUFFIX_CONTENTTYPE.put(".svg", "image/svg+xml");
		SUFFIX_CONTENTTYPE.put(".pdf", "application/pdf");
		SUFFIX_CONTENTTYPE.put(".zip", "application/zip");
		SUFFIX_CONTENTTYPE.put(".xhtml", "application/xhtml+xml");
		SUFFIX_CONTENTTYPE.put(".json", "application/json");
		SUFFIX_CONTENTTYPE.put(".ico", "image/x-icon");
		SUFFIX_CONTENTTYPE.put(".icon", "image/x-icon");
	}

	@Override
	public void execute(HttpServletRequest request, HttpServletResponse response, List<PathPart> pathParts,
			HttpLogInfo info) throws AccessDeniedException, IOException, MethodNotAllowedException {
		accessCheck.checkAccess(request, response, info);
		checkHttpMethod(request, response, "GET");
		Map<String, List<String>> variableValues = makeValueMap(pathParts);
		// An expected placeholder with no matching path part would leave a hole in the path, so
		// the request is answered as not found.
		if (anyUnsetVariablesExist(variableValues)) {
			documentNotFound(response, getCacheTimeout());
			info.cause = RequestFailureCause.PROCESS_DOES_NOT_EXIST;
			HttpLog.requestRoutingUnsuccessful(info);
			return;
		}
		String path = makePath(variableValues);
		try {
			// new URL throws MalformedURLException, which is an IOException, so a built path that
			// is not a valid URL lands in the catch below.
			String x4dbPath = URLX4dbClient.decodeX4dbUrlToPath(new URL(path));
			info.processUrl = path;
			if (!GlobalAccess.INSTANCE.exists(new X4dbRelativeFilePath(x4dbPath))) {
				documentNotFound(response, getCacheTimeout());
				info.cause = RequestFailureCause.PROCESS_DOES_NOT_EXIST;
				HttpLog.requestRoutingUnsuccessful(info);
				info.processReturnstate = -1;
				return;
			}
			try (InputStream is = GlobalAccess.INSTANCE.read(new X4dbRelativeFilePath(x4dbPath))) {
				addCacheHeaders(response, getCacheTimeout());
				addContentType(response, path);
				info.pid = 0L;
				// Success is logged before the copy, so a failure while streaming is logged a
				// second time, as unsuccessful, by the catch block.
				HttpLog.requestRoutedSuccessfully(info);
				StreamUtil.streamCopy(is, response.getOutputStream());
				info.processReturnstate = 1;
			}
		} catch (IOException | URISyntaxException e) {
			LOGGER.info("the resolved lookup path is not a vaild url: " + path, e);
			info.cause = RequestFailureCause.PROCESS_DOES_NOT_EXIST;
			HttpLog.requestRoutingUnsuccessful(info);
			info.processReturnstate = -1;
			documentNotFound(response, getCacheTimeout());
		}

	}

	/**
	 * Ten hours, which is 36000 seconds, used for found and not-found responses alike.
	 */
	private long getCacheTimeout() {
		return TimeUnit.HOURS.toSeconds(10);
	}

	private boolean anyUnsetVariablesExist(Map<String, List<String>> variableValues) {
		// A list is empty exactly when no path part supplied that id, because makeValueMap gives
		// every expected id an empty list first.
		return variableValues.values().stream().anyMatch(List::isEmpty);
	}

	private void addContentType(HttpServletResponse response, String path) {
		// When several suffixes match, the longest key wins; when none matches, the content type
		// is left unchanged.
		SUFFIX_CONTENTTYPE.entrySet().stream().filter(entry -> path.endsWith(entry.getKey()))
				.max(Comparator.comparingInt(entry -> entry.getKey().length()))
				.ifPresent(entry -> response.setContentType(entry.getValue()));
	}

	private Map<String, List<String>> makeValueMap(List<PathPart> pathParts) {
		Map<String, List<String>> valueMap = new HashMap<>();
		expectedIds.forEach(key -> valueMap.put(key, new ArrayList<>()));
		// Variables whose id is not in the template are dropped, and repeated ids collect their
		// values in path order: two parts named dir with values a and b give [a, b].
		pathParts.stream().filter(PathPart::isVariable).forEach(part -> {
			List<String> values = valueMap.get(part.getIdentifier());
			if (values != null) {
				values.add(part.getValue());
			}
		});
		return valueMap;
	}

	private String makePath(Map<String, List<String>> variableValues) {
		return builders.stream().map(builder -> builder.apply(variableValues)).collect(Collectors.joining());
	}

	/**
	 * Scans for < and >, switching sate between constant text (0) and a placeholder id (2). For
	 * "x4db:/docs/<name>.txt" it adds the constant "x4db:/docs/", then the variable "name", then
	 * the constant ".txt". A template that ends inside a placeholder is rejected.
	 */
	private void makeBuilders(String url) {
		char[] content = url.toCharArray();
		int lastChange = 0;
		int sate = 0;
		for (int index = 0; index < content.length; index++) {
			char c = content[index];
			if ('<' == c) {
				assert sate == 0;
				makeConstantPart(new String(content, lastChange, index - lastChange));
				index++;
				lastChange = index;
				sate = 2;
			} else if ('>' == c) {
				assert sate == 2;
				makeVariablePart(new String(content, lastChange, index - lastChange));
				lastChange = index + 1;
				sate = 0;
			}
		}
		if (sate != 0) {
			throw new IllegalArgumentException("the given URL is not a wellformed template: " + url);
		}
		makeConstantPart(new String(content, lastChange, content.length - lastChange));
	}

	private void makeConstantPart(String value) {
		if (value == null || value.isEmpty()) {
			return;
		}
		StringJoiner joiner = new StringJoiner("/");
		// A limit of -1 keeps trailing empty segments, so a trailing slash survives. The first
		// segment is added unencoded, which keeps the scheme's colon: "x4db:/docs/" splits into
		// [x4db:, docs, ""] and rejoins as "x4db:/docs/".
		Spliterator<String> sp = Arrays.spliterator(value.split("/", -1));
		sp.tryAdvance(joiner::add);
		sp.forEachRemaining(s -> joiner.add(urlEncode(s)));

		String encodedValue = joiner.toString();
		builders.add(map -> encodedValue);
	}

	private void makeVariablePart(String id) {
		if (id == null || id.isEmpty()) {
			throw new IllegalArgumentException("variable id must not be empty");
		}
		expectedIds.add(id);
		// At request time each value of the id is URL-encoded and the results are joined with
		// slashes, so the values [docs, a b.txt] yield "docs/a+b.txt".
		builders.add(map -> map.get(id).stream()
				.map(FileService::urlEncode).collect(Collectors.joining("/")));
	}

	private static String urlEncode(String input) {
		try {
			// Form encoding turns spaces into + and percent-encodes / and :, which is why segments
			// are split on / before encoding.
			return URLEncoder.encode(input, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError("UTF-8 has to be supported by the JVM", e);
		}
	}

	@Override
	public String getHandleTypeId() {
		return TYPE_ID;
	}

	@Override
	protected void reportConfigurationInto(Element container) {
		accessCheck.addAttributesTo(container);
		Map<String, List<String>> parts = new HashMap<>();
		for (String id : expectedIds) {
			// Each id's placeholder text is fed to the builders as its only value, so it is
			// URL-encoded like a request value.
			parts.put(id, Collections.singletonList("<" + id + ">"));
		}
		container.addAttribute("path", makePath(parts));
	}

}
