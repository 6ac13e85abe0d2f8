/*
 * Keeps each state type's key/value map in memory and mirrors it to one properties file per type
 * under a base directory, applying queued update commands on a background daemon thread. init
 * takes the directory from the first parameter and starts the thread only if that path is an
 * existing directory; until then fileFor throws, which loadFromDisk turns into empty state. Each
 * round of the thread drains the inherited command queue, applies each command to the cached map
 * of its type (loading that map from disk on first use), writes every touched type back to its
 * file, then sleeps one second. firstLoad gives callers a copy of the cached map, not the map
 * itself.
 */
package de.lanritro.integration.server.persistentconfig.filesystem;

import de.lanritro.Copyright;
import de.lanritro.integration.server.persistentconfig.updatedelegation.Command;
import de.lanritro.integration.server.persistentconfig.updatedelegation.CommandReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright("Copyright by Example Vendor GmbH. All rights reserved.")
public class FsMasterStore extends CommandReceiver implements Runnable {
	private static final Logger LOGGER = LoggerFactory.getLogger(FsMasterStore.class);

	/**
	 * The one shared instance that stores delegate to; the constructor is package-private.
	 */
	public static final FsMasterStore INSTANCE = new FsMasterStore();
	/**
	 * Per-type cache shared by caller threads (through firstLoad) and the worker thread, which is
	 * why first loads go through putIfAbsent.
	 */
	private ConcurrentMap<Class<?>, Map<String, String>> data = new ConcurrentHashMap<>();

	private File baseDir;
	/**
	 * Daemon, so it never keeps the JVM alive; init must succeed at most once, because a Thread
	 * can only be started once.
	 */
	private final Thread thread;
	
	FsMasterStore() {
		thread = new Thread(this, "X4-"+getClass().getCanonicalName());
		thread.setDaemon(true);
	}

	@Override
	public void init(List<String> parameters) {
		// Only the first parameter is read, e.g. ["/var/state", "x"] gives the base directory
		// /var/state.
		if(parameters.size()>0){
			File file = new File(parameters.get(0));
			if(file.isDirectory()){
				this.baseDir = file;
				thread.start();
			} else {
				LOGGER.error("[INIT] The configured baseDir is not an existing directory. "+file.getAbsolutePath());
			}
		} else {
			LOGGER.error("[INIT] The baseDir has not been configured.");
		}
	}

	@Override
	public Map<String, String> firstLoad(Class<?> type) {
		// the store asked so provide it.
		return new HashMap<>(getOrLoad(type));
	}

	@Override
	public void run() {
		// The loop has no exit; an interrupt only cuts the current sleep short.
		while (true) {
			Set<Class<?>> dirty = executeModifications();
			saveDirtyState(dirty);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// we don't care.
			}
		}
	}

	
	/**
	 * Returns every type that received a command, even one that changed nothing, so removing an
	 * absent key still rewrites that type's file.
	 */
	private Set<Class<?>> executeModifications(){
		Set<Class<?>> changed = new HashSet<>();
		while (!commandQueue.isEmpty()) {
			Command c = commandQueue.poll();
			if(c!=null){
				Class<?> type = c.affectedType();
				changed.add(type);
				Map<String, String> kv = getOrLoad(type);
				c.execute(kv);
			}
		}
		return changed;
	}
	
	/**
	 * Runs after all of a round's commands, so several commands on one type lead to a single write
	 * of its whole map.
	 */
	private void saveDirtyState(Set<Class<?>> dirty){
		for (Class<?> type : dirty) {
			saveToDisk(type, data.get(type));
		}
	}
	
	private Map<String, String> getOrLoad(Class<?> type){
		Map<String, String> ret = data.get(type);
		if(ret==null){
			ret = loadFromDisk(type);
			// If two threads load the same type at once, both end up returning the map that won
			// the insert.
			Map<String, String> old = data.putIfAbsent(type, ret);
			if(old != null){
				ret = old;
			}
		}
		return ret;
	}
	
	
	/**
	 * A missing file gives an empty map, entries whose key or value is not a String are skipped,
	 * and any failure is logged and also gives empty state.
	 */
	private Map<String, String> loadFromDisk(Class<?> type) {
		try {
			File file = fileFor(type);
			Map<String, String> ret = new HashMap<>();
			if (file.exists()) {
				Properties p = new Properties();
				try (FileInputStream stream = new FileInputStream(file);) {
					p.load(stream);
				}
				for (Map.Entry<Object, Object> entry : p.entrySet()) {
					if (entry.getKey() instanceof String && entry.getValue() instanceof String) {
						String key = (String) entry.getKey();
						String value = (String) entry.getValue();
						ret.put(key, value);
					}
				}
			}
			return ret;
		} catch (Exception e) {
			LOGGER.error("Failed to load persistent state for " + type.getCanonicalName() + "  Will use empty state instead.", e);
			return new HashMap<String, String>();
		}
	}

	/**
	 * Overwrites the whole file; if writing fails, the change stays only in memory until the type
	 * is touched again.
	 */
	private void saveToDisk(Class<?> type,Map<String,String> map) {
		Properties p = new Properties();
		p.putAll(map);
		try (FileOutputStream stream = new FileOutputStream(fileFor(type));) {
 			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			p.store(stream, "Time of writing: " + sdf.format(new Date()));
		} catch (Exception e) {
			LOGGER.error("Problems while writing state for " + type.getCanonicalName(), e);
		}
	}

	/**
	 * The file is named after the canonical class name, e.g. type com.example.Foo maps to
	 * baseDir/com.example.Foo.
	 */
	private File fileFor(Class<?> type) {
		if (baseDir == null) {
			throw new RuntimeException("no basedir has been configured");
		}
		String className = type.getCanonicalName();
		return new File(baseDir, className);
	}


	
}
