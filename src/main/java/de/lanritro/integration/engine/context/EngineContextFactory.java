/*
 * Mutable holder that collects process settings through setters and turns them into an
 * EngineContext on demand. Set the values first and call buildContext() afterwards, because each
 * call reads the fields as they are at that moment.
 */
package de.lanritro.integration.engine.context;

import de.lanritro.Copyright;
import de.lanritro.integration.engine.context.api.EngineContext;

import java.util.Map;

import javax.transaction.UserTransaction;

/**
 * Factory to create context's by engines (X4Modules)
 *
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class EngineContextFactory {

	private String userId;
	private String wrfName;
	private int wrfId;
	private long PID;
	private transient UserTransaction userTX;
	private Map<String, Object> processCTXInitParams = null;

	/**
	 * Builds context by parameters
	 * @return the engine context
	 */
    public EngineContext buildContext() {
        // Only userId, wrfName and userTX go into the constructor. wrfId and PID are kept in this
        // factory and are not passed to the context here.
        EngineContext ctx = new EngineContext(userId, wrfName, userTX);
        // The map is handed over as the same reference. It stays null unless setProcessCTXParams
        // was called before buildContext().
        ctx.setProcessCTXParams(processCTXInitParams);
        return ctx;
    }

	/**
	 * Sets context initialization parameters 
	 * @param processCTXInitParams the map with initialization parameters
	 */
	public void setProcessCTXParams(Map<String, Object> processCTXInitParams) {
		this.processCTXInitParams = processCTXInitParams;
	}

	
	public long getPID() {
		return PID;
	}


	public String getUserId() {
		return userId;
	}


	public UserTransaction getUserTX() {
		return userTX;
	}


	public int getWrfId() {
		return wrfId;
	}


	public String getWrfName() {
		return wrfName;
	}


	public void setPID(long PID) {
		this.PID = PID;
	}


	public void setUserId(String userId) {
		this.userId = userId;
	}


	public void setUserTX(UserTransaction userTX) {
		this.userTX = userTX;
	}


	public void setWrfId(int wrfId) {
		this.wrfId = wrfId;
	}


	public void setWrfName(String wrfName) {
		this.wrfName = wrfName;
	}
}
