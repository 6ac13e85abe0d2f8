package de.lanritro.integration.logging.integrated.filter;

import de.lanritro.Copyright;
import de.lanritro.integration.logging.events.BasicEvent;
import de.lanritro.integration.logging.events.support.EventFilter;
import de.lanritro.integration.util.dom4j.DOM4jUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.dom4j.Element;
import org.dom4j.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Include or exclude filter over one string taken from each event. If the probe function returns
 * empty, the event fails in either mode.
 */
@Copyright(value = "Copyright by Example Corp. All rights reserved.")
public class WildcardEventFilter implements EventFilter {

	protected final static Logger LOGGER = LoggerFactory.getLogger(WildcardEventFilter.class);

	protected enum Mode {
		EXCLUDE, INCLUDE, INVALID
	}

	protected final boolean validConfiguration;

	private final List<String> excludes = new ArrayList<>();
	private final List<String> includes = new ArrayList<>();
	private final List<String> wildcards = new ArrayList<>();

	private final Mode wildcardMode;

	private final Function<BasicEvent, Optional<String>> probeFactory;

	public WildcardEventFilter(Element config, Function<BasicEvent, Optional<String>> probeFactory) {
		Objects.requireNonNull(probeFactory, "probeFactory cannot be null");
		// Building the mode also fills the three lists, so it must run before validateFilter. With
		// no entries the mode is EXCLUDE, which lets every present probe pass. Mixing Include and
		// Exclude entries gives INVALID.
		this.wildcardMode = DOM4jUtils.selectNodes(config, "Excludes/Exclude|Includes/Include").stream().map(this::initIncludeOrExclude).reduce(this::reduce)
				.orElse(Mode.EXCLUDE);
		this.validConfiguration = validateFilter();
		this.probeFactory = probeFactory;
	}

	@Override
	public boolean test(Criteria t) {
		Optional<String> probe = probeFactory.apply(t.event);
		// Every mode other than EXCLUDE, INVALID included, is tested as an include list.
		return probe.isPresent() && (wildcardMode.equals(Mode.EXCLUDE) ? !matches(probe.get(), wildcards, excludes, includes)
				: matches(probe.get(), wildcards, includes, excludes));
	}

	/**
	 * Extracts the wildcards and non-wildcards from an exclude or include configuration. 
	 * 
	 * @param e entry to extract information from.
	 * @param wildcards list of wildcards that have been extracted from current and previous configurations.
	 * @param nonWildcards strings that have been extracted from current and previous configurations.
	 */
	public static void extractWildcards(Element e, List<String> wildcards, List<String> nonWildcards) {
		String value = e.getTextTrim();

		// Each literal run is quoted and the runs are joined with .*, so "a*b" gives \Qa\E.*\Qb\E.
		// split drops a trailing empty piece, so a trailing star has to be added back below.
		if (value.contains("*")) {
			String wildcard = Arrays.asList(value.split("\\*")).stream().map(p -> Pattern.quote(p)).collect(Collectors.joining(".*"));
			if (value.endsWith("*")) {
				wildcard = wildcard + ".*";
			}
			wildcards.add(wildcard);
		} else {
			nonWildcards.add(value);
		}
	}

	private Mode initIncludeOrExclude(Node object) {
		Element e = (Element) object;
		// Element names are compared without regard to case.
		switch (e.getName().toLowerCase()) {
		case "exclude":
			extractWildcards(e, wildcards, excludes);
			return Mode.EXCLUDE;
		case "include":
			extractWildcards(e, wildcards, includes);
			return Mode.INCLUDE;
		default:
			return Mode.INVALID;
		}
	}

	private Mode reduce(Mode mode, Mode other) {
		return mode.equals(other) ? mode : Mode.INVALID;
	}

	private boolean validateFilter() {
		boolean invalid = !includes.isEmpty() && !excludes.isEmpty();
		if (invalid) {
			LOGGER.warn("Invalid <includes>/<excludes> configuration. Use either <includes> or <excludes>.");
		}
		return !invalid;
	}

	/**
	 * Does this probe match these wildcards and non-wildcards. 
	 * @param probe string to test.
	 * @param wildcards list of {@link Pattern} patterns to match against.
	 * @param matching list of known matching strings to match against.
	 * @param nonMatching list of known non-matching strings to match against. 
	 * @return true if the probe matches.
	 */
	public static boolean matches(String probe, List<String> wildcards, List<String> matching, List<String> nonMatching) {
		// Both lists double as a cache: each new probe is appended once to one of them, so later
		// calls skip the regex test. In EXCLUDE mode the includes list holds the cached
		// non-matching probes.
		boolean match = matching.contains(probe);
		boolean noMatch = nonMatching.contains(probe);

		if (!match && !noMatch) {
			// With no wildcards, a probe not already listed can only be a non-match.
			if (wildcards.isEmpty()) {
				nonMatching.add(probe);
				noMatch = true;
			} else {
				boolean found = wildcards.stream().filter(w -> {
					return probe.matches(w);
				}).count() > 0;
				if (found) {
					matching.add(probe);
					match = true;
				} else {
					nonMatching.add(probe);
					noMatch = true;
				}
			}
		}

		return match && !noMatch;
	}
}
