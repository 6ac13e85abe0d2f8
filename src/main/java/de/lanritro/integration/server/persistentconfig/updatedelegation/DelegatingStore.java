/*
 * It keeps its own in-memory map per type, seeded once from the receiver's firstLoad, and answers
 * every read from that map. Each write changes the local map first and then sends the receiver a
 * matching command, so the receiver's state goes through the same sequence of changes. list and
 * getAll return copies, so callers cannot alter the local state through them.
 */
package de.lanritro.integration.server.persistentconfig.updatedelegation;

import de.lanritro.Copyright;
import de.lanritro.integration.server.persistentconfig.StateStore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * This class can act as a StateStore and delegates the updates (change and remove) to a CommandReceiver.
 */
@Copyright("Copyright by Example Vendor GmbH. All rights reserved.")
public class DelegatingStore implements StateStore {
	
	/**
	 * Values are ConcurrentHashMaps so concurrent callers can read and write the same type.
	 */
	private ConcurrentMap<Class<?>, Map<String, String>> store = new ConcurrentHashMap<Class<?>, Map<String, String>>();
	private final CommandReceiver receiver;

	public DelegatingStore(CommandReceiver receiver) {
		this.receiver = receiver;
	}
	
	@Override
	public void init(List<String> parameter) {
		receiver.init(parameter);
	}

	@Override
	public Set<String> list(Class<?> type) {
		Map<String, String> data = getOrCreateData(type);
		return new HashSet<String>(data.keySet());
	}

	@Override
	public void set(Class<?> type, String key, String value) {
		Map<String, String> data = getOrCreateData(type);
		// A null key or value throws here from the ConcurrentHashMap, before any command is sent.
		data.put(key, value);
		receiver.receive(new SetCommand(type, key, value));
	}

	@Override
	public void set(Class<?> type, Map<String, String> values) {
		Map<String, String> data = getOrCreateData(type);
		data.putAll(values);
		// The command takes its own copy of values, so later changes to the caller's map reach
		// neither side.
		receiver.receive(new SetAllCommand(type, values));
	}

	@Override
	public String get(Class<?> type, String key) {
		Map<String, String> data = getOrCreateData(type);
		return data.get(key);
	}

	@Override
	public Map<String, String> getAll(Class<?> type) {
		Map<String, String> data = getOrCreateData(type);
		return new HashMap<String, String>(data);
	}

	@Override
	public void remove(Class<?> type, String key) {
		Map<String, String> data = getOrCreateData(type);
		data.remove(key);
		receiver.receive(new RemoveCommand(type, key));
	}

	@Override
	public void removeAll(Class<?> type) {
		Map<String, String> data = getOrCreateData(type);
		data.clear();
		receiver.receive(new ClearCommand(type));
	}

	@Override
	public void removeAll(Class<?> type, Iterable<String> keys) {
		Map<String, String> data = getOrCreateData(type);
		Set<String> sk = new HashSet<>();
		for (String key : keys) {
			data.remove(key);
			sk.add(key);
		}
		receiver.receive(new RemoveAllCommand(type, sk));
	}

	@Override
	public void replaceWith(Class<?> type, Map<String, String> values) {
		Map<String, String> data = getOrCreateData(type);
		data.clear();
		data.putAll(values);
		receiver.receive(new ReplaceCommand(type, values));
	}

	/**
	 * On a type's first access the receiver's state is copied into a new concurrent map, and a
	 * null result gives empty state. When another thread inserts first, the re-read returns that
	 * thread's map, so every caller shares one map per type.
	 */
	private Map<String, String> getOrCreateData(Class<?> type) {
		Map<String, String> data = store.get(type);
		if (data == null) {
			Map<String, String> loaded = receiver.firstLoad(type);
			data = new ConcurrentHashMap<String, String>();
			if(loaded!=null){
				data.putAll(loaded);
			}
			store.putIfAbsent(type, data);
			data = store.get(type);
		}
		return data;
	}

}
