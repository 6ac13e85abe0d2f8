package de.lanritro.integration.server.license.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * date format interface currently supporting two implementations,<br>
 * either via millis or via {@link SimpleDateFormat} using the format "yyyy-MM-dd HH:mm:ss.SSS Z"<br>
 * (thus in the order year, month, day, hour, minute, second, ms, time zone)
 *
 */
public enum DateFormatter {

	LONG() {
		@Override
		public String format(Date in) {
			return Long.toString(in.getTime());
		}

		@Override
		public Date parse(String in) throws IllegalArgumentException {
			try {
				// Epoch milliseconds, e.g. "0" is the epoch itself; null or non-numeric text
				// becomes IllegalArgumentException.
				long num = Long.parseLong(in);
				return new Date(num);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("cannot parse: "+in ,e);
			}
		}
	},
	/**
	 * The pattern includes the zone offset, so formatting uses the default zone while parsing
	 * honours the offset in the text.
	 */
	STRING() {
		@Override
		public String format(Date in) {
			return sdf.get().format(in);
		}

		@Override
		public Date parse(String in) throws IllegalArgumentException {
			try {
				return sdf.get().parse(in);
			} catch (ParseException e) {
				throw new IllegalArgumentException("cannot parse: "+in ,e);
			}
		}
	},
	;
	/**
	 * {@link SimpleDateFormat} we use for parsing or converting a {@link Date} with the format "yyyy-MM-dd HH:mm:ss.SSS Z"<br>
	 * thus in the order year, month, day, hour, minute, second, ms, time zone
	 */
	private static final ThreadLocal<SimpleDateFormat> sdf;
	static {
		// One instance per thread, because SimpleDateFormat keeps mutable state and must not be
		// shared between threads.
		sdf = new ThreadLocal<SimpleDateFormat>() {
			@Override
			protected SimpleDateFormat initialValue() {
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");
			}
		};
	}
	
	/**
	 * convert a {@link Date} to String
	 * @param in - {@link Date} to format
	 * @return String representing the {@link Date} <b>in</b>
	 */
	public abstract String format(Date in);
	
	/**
	 * try to parse a {@link Date} from a String
	 * @param in - String to parse
	 * @return {@link Date} parsed from String <b>in</b>
	 * @throws IllegalArgumentException if String <b>in</b> cannot be parsed in the given format 
	 */
	public abstract Date parse(String in) throws IllegalArgumentException;
}
