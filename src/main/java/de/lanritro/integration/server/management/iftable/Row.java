/*
 * Stores table rows flat in one concurrent map keyed "index.column". Columns 0 to 9 hold the
 * index, state, error number, error text, error date, last run, next run, count, wrf and user name
 * as agentapi values. add and remove write or delete all ten cells of one row, and getRow reads a
 * row back into a Hashtable keyed by column name.
 */
package de.lanritro.integration.server.management.iftable;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pt.ipb.agentapi.Int;
import pt.ipb.agentapi.OctetString;
import pt.ipb.agentapi.Str;

public class Row implements Serializable{
	private static final long serialVersionUID = 997263486874153950L;
	private final Map<String,Object> map = new ConcurrentHashMap<String,Object>();
	
	public void add(String index, String userName, String wrf, String state, int count, int errNr, String errText, String errDate, String lastRun, String nextRun){
		// Column 0 holds the index itself and is the presence marker getRow checks. For example,
		// index "u1.7" gives keys "u1.7.0" to "u1.7.9". Parameter order differs from column order:
		// state goes to .1 and count to .7.
		map.put(index + ".0", new Str(index).toVar());
		map.put(index + ".1", new Str(state).toVar());
		map.put(index + ".2", new Int(errNr));
		map.put(index + ".3", new Str(errText).toVar());
		map.put(index + ".4", new Str(errDate).toVar());
		map.put(index + ".5", new Str(lastRun).toVar());
		map.put(index + ".6", new Str(nextRun).toVar());
		map.put(index + ".7", new Int(count));
		map.put(index + ".8", new Str(wrf).toVar());
		map.put(index + ".9", new Str(userName).toVar());
	}
	
	/**
	 * Deletes all ten cells of the row; keys that are absent are simply ignored.
	 */
	public void remove(String index){
		map.remove(index + ".0");
		map.remove(index + ".1");
		map.remove(index + ".2");
		map.remove(index + ".3");
		map.remove(index + ".4");
		map.remove(index + ".5");
		map.remove(index + ".6");
		map.remove(index + ".7");
		map.remove(index + ".8");
		map.remove(index + ".9");
	}
	
	public Map<String,Object> get(){
		// Returns the live map rather than a copy, so callers see and can change the stored cells.
		return map;
	}

	public Hashtable<String,Object> getRow(String userID, int wrfId){
		// For example, userID "u1" and wrfId 7 give index "u1.7", which must match the index
		// passed to add.
		String index = userID + "." + wrfId;
		Hashtable<String,Object> row = new Hashtable<String,Object>();
		if(map.containsKey(index + ".0")){
			// The casts require that the string columns were stored as OctetString; errNr and
			// count are returned as the stored Int objects.
			row.put("state",Str.toString((OctetString)map.get(index + ".1")));
			row.put("errNr",map.get(index + ".2"));
			row.put("errText",Str.toString((OctetString)map.get(index + ".3")));
			row.put("errDate",Str.toString((OctetString)map.get(index + ".4")));
			row.put("lastRun",Str.toString((OctetString)map.get(index + ".5")));
			row.put("nextRun",Str.toString((OctetString)map.get(index + ".6")));
			row.put("count",map.get(index + ".7"));
			row.put("processname",Str.toString((OctetString)map.get(index + ".8")));
			row.put("username",Str.toString((OctetString)map.get(index + ".9")));
		}else{
			// A missing row yields a one-entry table whose state begins with "No such row" instead
			// of null.
			row.put("state", "No such row " + index);
		}
		
		return row;
	}
	

}
