/*
 * Adapts a ShiftOne cache to the Cache interface. Lookups fall back to an optional miss handler
 * when the wrapped cache returns nothing. When the wrapped cache is a StatCache, getStatistics
 * captures the text that printStats writes and parses its lines by position into a Statistics
 * object.
 */
package de.lanritro.integration.cache.shiftone;

import de.lanritro.integration.cache.api.Cache;
import de.lanritro.integration.cache.api.MissHandlerBase;
import de.lanritro.integration.cache.api.Statistics;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.shiftone.cache.decorator.stat.StatCache;

public class ShiftOneCache implements Cache{

  private org.shiftone.cache.Cache cache;
  /**
   * Consulted only on a miss; the value it returns is handed back but not added to the cache.
   */
  private MissHandlerBase missHandler;

  public ShiftOneCache(org.shiftone.cache.Cache cache) {
    this.cache = cache;
  }

  public void addObject(Object key, Object value) {
    cache.addObject(key, value);
  }

  public Object getObject(Object key) {
    Object obj = cache.getObject(key); 
    // A stored null and an absent key look the same here, so both go to the miss handler.
    if ( obj == null )
      if ( missHandler != null )
        obj = missHandler.getObject(key);
    return obj;
  }

  public void clear() {
    cache.clear();
  }

  public org.shiftone.cache.Cache getCache() {
    return cache;
  }

  /**
   * Allows a builder to replace the wrapped cache with a decorating StatCache after construction.
   */
  public void setCache(org.shiftone.cache.Cache cache) {
    this.cache = cache;
  }

  public Statistics getStatistics(){
    Statistics stats = null;
    if(cache instanceof StatCache){
      stats = new Statistics();
      final StatCache statCache = (StatCache)cache;
      final PrintStream sout = System.out;
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      final PrintStream pr = new PrintStream(bytes);
      System.setOut(pr);
      statCache.printStats();//prints the statistics into the System.out
      // The original stream is restored immediately, so only output printed during printStats is
      // captured.
      System.setOut(sout);
      pr.flush();      

      final String output = new String(bytes.toByteArray());
      final String[] tokens = output.split("\\n");
      // Rows are matched by index: 0 description, 1 gets, 2 adds, 3 removes, 4 misses, 6 hits; any
      // other row is ignored.
      for(int i=0;i<tokens.length;i++){
        final String wholeRow = tokens[i];
        // Keeps the text after the first colon; a row without a colon stays whole, because indexOf
        // gives -1 and substring(0) returns everything.
        final String row = wholeRow.substring(wholeRow.indexOf(':')+1);
        switch(i){
          case 0:  // type
            stats.setDescription(row);
            break;
          case 1: // get         
            stats.setGetCount(parseIntFromRow(row));
            break;
          case 2: // add  
            stats.setAddCount(parseIntFromRow(row));
            break;
          case 3: // remove
            stats.setRemoveCount(parseIntFromRow(row));
            break;
          case 4: // miss
            stats.setMissCount(parseIntFromRow(row));
            break;
          case 6: // hit
            stats.setHitCount(parseIntFromRow(row));
            break;

        }
      }
    }
    // null when the wrapped cache is not a StatCache.
    return stats;
  }

  /**
   * Takes the text after the first "= " and parses it, so a row " get = 42" yields 42.
   */
  private int parseIntFromRow(final String row){
    final String number = row.substring(row.indexOf("= ")+2);
    return Integer.parseInt(number.trim());
  }
  
}
