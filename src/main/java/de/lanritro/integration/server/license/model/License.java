package de.lanritro.integration.server.license.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * class representing a read license
 *
 */
public class License {

	/**
	 * Every new License gets a random id; the reader replaces it with the document's id.
	 */
	public UUID id = UUID.randomUUID();
	public Date createdOn, validUntil, supportUntil, updateUntil;
	public LicenseType type;
	public Version serverVersion;
	public long processCountLimit;
	public String adkKey;
	public EnumMap<ServerType, Long> servercounts = new EnumMap<ServerType, Long>(ServerType.class);
	public Map<String, String> properties = new TreeMap<String, String>();
	public List<LicenseFeature> features = new ArrayList<LicenseFeature>();
	
	/**
	 * check if the license has all mandatory fields set
	 * @return {@code true} license has all required fields, otherwise {@code false}
	 */
	public boolean isComplete() {
		// supportUntil, updateUntil and adkKey are optional and not checked here.
		boolean ret = true;
		ret = ret && id!=null;
		ret = ret && createdOn!=null;
		ret = ret && validUntil!=null;
		ret = ret && type!=null;
		ret = ret && serverVersion!=null;
		ret = ret && servercounts!=null;
		ret = ret && properties!=null;
		ret = ret && features!=null; // the feature list itself may be empty
		// additional common-sense validations
		ret = ret && !servercounts.isEmpty();
		// Only the keys are checked; their values may be empty.
		ret = ret && properties.containsKey("customer.no");
		ret = ret && properties.containsKey("customer.name");
		return ret;
	}
}
