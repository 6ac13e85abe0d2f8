/*
 * Replays a workflow's last input during debugging. doProcessInput stores each incoming document
 * and the process context parameters in a static cache keyed by workflow name. In debug mode an
 * empty document is swapped for the cached one, and the cached parameters are written back into
 * the process context.
 */
package de.lanritro.integration.adapter.debugsupport;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.SystemAdapter;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.ProcessContext;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RequiresLicense(violationReaction = Reaction.Log)
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
@SystemAdapter
public class DebugSupport implements Adapter{
	
	/**
	 * Static, so shared by all instances; it holds one entry per workflow name, and each new run
	 * of the same workflow replaces the older entry.
	 */
	private static HashMap<String,CacheData> documentCache = new HashMap<String, CacheData>();
	
	/**
	 * Parameter keys that are not copied back into the process context when a cached run is
	 * replayed.
	 */
	private static final List<String> INTERNAL_PARAMS = Arrays.asList("X4PREVACTION", "X4STATE", "__processStack");

	@Override
	public void cleanup() throws AdapterException {
		
		
	}

	@Override
	public Object getConfigurationBean() {
		return null;
	}

	public void init(Status status, long actionId) throws AdapterException {
		

	}

	public X4Document doProcessInput(X4Document input){
		// Only an empty document in debug mode triggers a replay. Any other input overwrites the
		// cache entry below. An empty input with nothing cached is returned unchanged and is not
		// stored.
		if(isDebugMode() && input.getAsByteArray().length == 0){
			CacheData cache = documentCache.get(getCacheKey());
			if(cache == null)
				return input;
				
			X4Document cachedInput = cache.getInput();
			Map<String, Object> cachedParams = cache.getParams();
			
			for (Map.Entry<String, Object> entry : cachedParams.entrySet()) {
				
				//skip internal states
				if(INTERNAL_PARAMS.contains(entry.getKey()))
					continue;
				ProcessContext.set(entry.getKey(), entry.getValue());
			}	
			return cachedInput;
		}
		documentCache.put(getCacheKey(), new CacheData(input, ProcessContext.getEngineContext().getProcessCTXParams()));
		return input;
	}
	
	public String getCacheKey() {
		return ProcessContext.getEngineContext().getWorkflowName();
	}
	
	public boolean isDebugMode() {
		return ProcessContext.getEngineContext().getDebugMode();
	}
	
	
	public class CacheData{
		
		X4Document input;
		Map<String, Object> params;
		
		public CacheData(X4Document input, Map<String, Object> params) {
			super();
			this.input = input;
			this.params = params;
		}

		public X4Document getInput() {
			return input;
		}

		public void setInput(X4Document input) {
			this.input = input;
		}

		public Map<String, Object> getParams() {
			return params;
		}

		public void setParams(Map<String, Object> params) {
			this.params = params;
		}
		
	}


}
