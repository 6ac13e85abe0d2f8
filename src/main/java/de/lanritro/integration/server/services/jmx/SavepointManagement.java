/*
 * Exposes savepoint listing, inspection and removal over JMX, turning each SavepointInfo from the
 * Log facade into open-type CompositeData, so generic JMX clients can read it without server
 * classes. register creates one instance and adds it to the platform MBean server. The list and
 * show methods delegate to Log and pass results through convert, which fills the fixed infoType
 * built once in the static initializer. The remove methods call Log directly.
 */
package de.lanritro.integration.server.services.jmx;

import de.lanritro.integration.logging.integrated.Log;
import de.lanritro.integration.logging.integrated.savepoints.SavepointId;
import de.lanritro.integration.logging.integrated.savepoints.SavepointInfo;
import de.lanritro.integration.logging.integrated.tech.AdapterBasicInfo;
import de.lanritro.integration.logging.integrated.tech.ProcessBasicInfo;
import de.lanritro.integration.server.Keywords;

import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SavepointManagement implements SavepointManagementMBean {

	/**
	 * Fourteen items whose names, descriptions and types appear in the same order in three arrays;
	 * convert must supply exactly these names with values of the matching types.
	 */
	private static final CompositeType infoType;

	/**
	 * Millisecond-precision pattern for the readable Timestamp item.
	 */
	private static final String SDF_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	private static final Logger LOGGER = LoggerFactory.getLogger(SavepointManagement.class);

	static {
		try {
			infoType = new CompositeType(
					"SavepointInfo",
					"Some information about Savepoints",
					new String[] {
							"SavepointId",
							"Timestamp.inMilliseconds", "Timestamp", "Debug", "Pid",
							"Start.UserId", "Start.ProcessName",
							"Next.UserId", "Next.ProcessName", "Next.StackPath", "Next.ActionId", "Next.Label", "Next.Module", "Next.File" },
							new String[] {
							"SavepointId", 
							"Timestamp.inMilliseconds", "Timestamp", "Debug", "Pid",
							"Start.UserId", "Start.ProcessName",
							"Next.UserId", "Next.ProcessName", "Next.StackPath", "Next.ActionId", "Next.Label", "Next.Module", "Next.File" },
							new OpenType[] {
									SimpleType.STRING,
									SimpleType.LONG, SimpleType.STRING, SimpleType.BOOLEAN, SimpleType.LONG, 
									SimpleType.STRING, SimpleType.STRING, 
									SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.INTEGER, 
									SimpleType.STRING, SimpleType.STRING, SimpleType.STRING });
		} catch (OpenDataException e) {
			// Turns the checked exception into an error, so the class fails to load if the type
			// definition is rejected.
			throw new AssertionError("OpenTypeMBeans should be supported");
		}
	}

	public static void register() {
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		ObjectName oname;
		try {
			// The domain is "de.lanritro." followed by the instance name. Registration
			// failures, such as a name already registered, are only logged.
			oname = new ObjectName("de.lanritro." + Keywords.INSTANCENAME + ":name=SavepointManagement");
			mbs.registerMBean(new SavepointManagement(), oname);
		} catch (Exception e) {
			LOGGER.error("Problems while registering SavepointManagement", e);
		}
	}

	@Override
	public List<CompositeData> listAll() {
		return convertList(Log.listAllSavepoints());
	}

	@Override
	public List<CompositeData> listByCurrentProcess(String userId, String process) {
		return convertList(Log.listSavepointsByCurrentProcess(userId, process));
	}

	@Override
	public List<CompositeData> listByPid(long pid) {
		return convertList(Log.listSavepointsByPid(pid));
	}

	@Override
	public List<CompositeData> listByStartProcess(String userId, String process) {
		return convertList(Log.listSavepointsByStartProcess(userId, process));
	}

	@Override
	public void removeAllByPid(long pid) {
		Log.removeAllSavepointsByPid(pid);
	}

	@Override
	public void removeBySavepointId(String sid) {
		// The raw id string is wrapped into SavepointId before the lookup in Log.
		Log.removeSavepoint(new SavepointId(sid));
	}

	@Override
	public CompositeData showInfoBySavepointId(String sid) {
		// If Log finds no info, convert returns null and the JMX client receives null.
		return convert(Log.retrieveSavepointInfo(new SavepointId(sid)));
	}

	@Override
	public CompositeData showResumeInfoByPid(long pid) {
		return convert(Log.resumeByPid(pid));
	}

	private List<CompositeData> convertList(List<SavepointInfo> list) {
		// SimpleDateFormat is not thread-safe, so each call creates its own and shares it only
		// among this call's items.
		List<CompositeData> out = new ArrayList<CompositeData>(list.size());
		SimpleDateFormat sdf = new SimpleDateFormat(SDF_FORMAT);
		for (SavepointInfo info : list) {
			CompositeData converted = convert(info, sdf);
			// Items that fail conversion are dropped, so the result can be shorter than the input
			// list.
			if (converted != null) {
				out.add(converted);
			}
		}
		return out;
	}

	private CompositeData convert(SavepointInfo info) {
		SimpleDateFormat sdf = new SimpleDateFormat(SDF_FORMAT);
		return convert(info, sdf);
	}
	
	private CompositeData convert(SavepointInfo info, SimpleDateFormat sdf) {
		if (info == null)
			return null;
		Map<String, Object> data = new HashMap<String, Object>();

		// start and next must be non-null, since their getters are called unconditionally below.
		long ts = info.getTimestamp();
		ProcessBasicInfo start = info.getStartProcess();
		AdapterBasicInfo next = info.getNextAction();

		// Every key must match an item name in infoType; a missing or extra key, or a value of the
		// wrong type, makes CompositeDataSupport throw OpenDataException.
		data.put("SavepointId", info.getId().toString());
		data.put("Timestamp.inMilliseconds", ts);
		// The same instant is given twice: raw milliseconds as a Long and formatted text in the
		// JVM default time zone.
		data.put("Timestamp", sdf.format(new Date(ts)));
		// Debug is always reported as false.
		data.put("Debug", false);
		// The pid comes from the next action's execution context, not from the start process.
		data.put("Pid", next.getExecutionContext().getPid());

		data.put("Start.UserId", start.getUserId());
		data.put("Start.ProcessName", start.getProcessName());

		data.put("Next.UserId", next.getProcess().getUserId());
		data.put("Next.ProcessName", next.getProcess().getProcessName());

		data.put("Next.StackPath", next.getExecutionContext().getStackPath());

		data.put("Next.ActionId", next.getActionId());
		data.put("Next.Label", next.getLabel());

		data.put("Next.Module", next.getModule());
		data.put("Next.File", next.getFile());
		try {
			return new CompositeDataSupport(infoType, data);
		} catch (OpenDataException e) {
			// Logs and returns null instead of throwing, so one bad entry does not fail a whole
			// listing.
			LoggerFactory.getLogger(getClass()).error("Unable to convert SavepointInfo for transfer via JMX", e);
			return null;
		}
	}

}
