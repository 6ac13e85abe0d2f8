package de.lanritro.integration.cache.api;

import de.lanritro.integration.logging.i18n.ResourceBundle;
import de.lanritro.integration.util.config.X4ConfigFactory;
import de.lanritro.integration.util.config.X4Configuration;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Repository with named caches.<br>
 * Caches are configurable in the X4 configuration.<br>
 * Example:<br/>
 * <p/>
 * <pre>
 * x4.cache.myFirstCache.builderClass=de.lanritro.integration.cache.provider.simple.SimpleCacheBuilder
 * x4.cache.myFirstCache.capacity=354330
 * x4.cache.myFirstCache.missHandlerClass= de.lanritro.nemo.parser.table.provider.DataCacheMissHandler
 * </pre>
 * <ul>
 * <li>x4.cache. : all parameters for caches must starts with this prefix.</li>
 * <li>myFirstCache : separate the named caches.</li>
 * <li>.builderClass : suffix for defining the builder class.</li>
 * <li>all other parameter starts with this name prefix:
 * <code>x4.cache.&lt;cache name&gt;.</code>. The rest is the parameter key of
 * that cache and is passed to the matching setter of the builder.</li>
 * <li>x4.cache.&lt;cache name&gt;.missHandlerClass=de.lanritro.
 * integration.MyCacheMissHandler : defines an optional miss handler which
 * decorates the built cache. It is not passed to the builder.</li>
 * </ul>
 * Outside production mode every cache is a {@link MissCache}.
 * </p>
 *
 */
public class CacheRepository {
    private static final String missHandlerClass = ".missHandlerClass";
    private static final String BUILDER_CLASS = ".builderClass";
    private static Logger logger = LoggerFactory.getLogger (CacheRepository.class);
    private static final String CONFIG_PREFIX = "x4.cache.";
    private static ResourceBundle bundle = ResourceBundle.getInstance("de/lanritro/integration/general_bundle");
    private final Map<String, Cache> cachePool = new Hashtable<String, Cache>();
    /**
     * Declared after logger and bundle, so both are initialized when the constructor runs at class
     * load.
     */
    private static final CacheRepository REPOSITORY = new CacheRepository();
    /**
     * Reads the configuration once; the set of caches is fixed for the life of the class.
     */
    private CacheRepository() {
        // collect all caches.
        final Map<String, Map<String, String>> cacheConfigs = new Hashtable<String, Map<String, String>>();
        Map<String, String> config;
        String name;

        final X4Configuration x4config = X4ConfigFactory.get();
	boolean productionMode = x4config.getBoolean("x4.productionMode");

        for (Iterator<String> iterator = x4config.getIterator(); iterator.hasNext();) {
            final String key = iterator.next();

            if (!key.startsWith(CONFIG_PREFIX))
                continue;
            // The name is the segment after the prefix. x4.cache.myFirstCache.capacity gives
            // myFirstCache, and x4.cache.foo without a further dot gives foo.
            int dotPosition = key.indexOf('.', CONFIG_PREFIX.length());
            if (dotPosition < 0)
                dotPosition = key.length();
            name = key.substring(CONFIG_PREFIX.length(), dotPosition);
            config = cacheConfigs.get(name);
            if (config == null) {
                config = new Hashtable<String, String>();
                cacheConfigs.put(name, config);
            }
            // Full keys are kept, so later lookups rebuild the prefix with the name.
            config.put(key, x4config.getValue(key));
        }

        // causal validation.
        validate(cacheConfigs);

        //create all caches.

	for (String cacheName : cacheConfigs.keySet()) {
		
	    // config of one cache.
	    MissHandlerBase missHandler = null;
	    config = cacheConfigs.get(cacheName);
	    
	    // create a cache builder
	    String builderClass = config.get(CONFIG_PREFIX + cacheName + BUILDER_CLASS);
	    CacheBuilder builder = null;
	    try {
		// The builder needs a public no-argument constructor. On failure the cache is skipped, and
		// getCache throws for its name.
		builder = (CacheBuilder) Class.forName(builderClass).newInstance();
	    } catch (Exception e) {
		logger.error(MessageFormat.format(bundle.getString("cache_unable_create_builder"), builderClass, cacheName, e.getMessage()), e);
		continue;
	    }
	    
	    // set parameters into builder.
	    int keyPrefixLength = CONFIG_PREFIX.length() + cacheName.length() + 1;
	    // Each remaining key becomes a setter call: capacity with value 354330 calls
	    // setCapacity("354330"). A failing setter is only logged, and the cache is still built.
	    for (String key : config.keySet()) {
		
		// startsWith also skips any key that extends the miss handler key.
		if (key.equals(CONFIG_PREFIX + cacheName + BUILDER_CLASS)
		  || key.startsWith(CONFIG_PREFIX + cacheName + missHandlerClass))
		    continue; // no parameter; already stored
		
		try {
		    String methodName = key.substring(keyPrefixLength);
		    methodName = methodName.substring(0, 1).toUpperCase() + methodName.substring(1);
		    Method method = builder.getClass().getMethod("set" + methodName, String.class);
		    method.invoke(builder, config.get(key));
		} catch (Exception e) {
		    logger.error(MessageFormat.format(bundle.getString("cache_unable_set_parameter"),
		      builderClass, cacheName, e.getMessage()), e);
		}
	    }
	    
	    // optionally: create miss handler and link it with the builder.
	    String missHandlerClass = config.get(CONFIG_PREFIX + cacheName + CacheRepository.missHandlerClass);
	    if (missHandlerClass != null) {
		try {
		    missHandler = (MissHandlerBase) Class.forName(missHandlerClass).newInstance();
		} catch (Exception e) {
		    logger.error(MessageFormat.format(bundle.getString("cache_unable_create_misshandler"),
		    missHandlerClass, cacheName, e.getMessage()), e);
		    // Without its miss handler the cache is not created at all.
		    continue;
		} catch (Error err) {
		    logger.error(MessageFormat.format(bundle.getString("cache_unable_create_misshandler"),
		    missHandlerClass, cacheName, err.getMessage()), err);
		  // An Error is rethrown out of the constructor, so class initialization of
		  // CacheRepository fails.
		  throw err;
		}
	    }
	    
	    // finaly create cache.
	    try {
		Cache cache = null;
		// Outside production mode the configured builder is still created and given its
		// parameters, but its cache is replaced by a MissCache. A miss handler then loads on every
		// get.
		if (!productionMode) {
		    cache = new MissCache();
		} else {
		    cache = builder.buildCache(cacheName);
		}
		if (missHandler != null) {
		    missHandler.setDecoratedCache(cache);
		    cache = missHandler;
		}
		// Only caches built without an exception enter the pool.
		cachePool.put(cacheName, cache);
		} catch (Exception e) {
		    logger.error(MessageFormat.format(bundle.getString("cache_not_created"), cacheName, e.getMessage()), e);
		}
	    }
    }
    
    
    private void validate(final Map<String, Map<String, String>> cacheConfigs) {
        // Configurations without a builderClass are dropped silently; no error is logged.
        cacheConfigs.entrySet().removeIf(e -> cacheConfigs.get(e.getKey()).get(CONFIG_PREFIX + e.getKey() + BUILDER_CLASS) == null);
    }

    /**
     * get cache with the given cache identifier.
     * 
     * @param cacheId
     *            the cache identifier.
     * @return the cache with the given identifier.
     * @throws IllegalArgumentException
     *             if there is no cache with the given identifier.
     */
    public static Cache getCache (final String cacheId) {
        // A null cacheId makes Hashtable.get throw NullPointerException instead.
        Cache cache = REPOSITORY.cachePool.get (cacheId);
        if (cache == null)
            throw new IllegalArgumentException ("there is no cache for [" + cacheId + "]");
        return cache;
    }

    public static void clearAllCaches () {
        Iterator<Map.Entry<String, Cache>> iterator = REPOSITORY.cachePool.entrySet ().iterator ();
        while (iterator.hasNext ()) {
            Map.Entry<String, Cache> entry = iterator.next ();
            entry.getValue ().clear ();
            logger.info(entry.getKey () + " cache cleared.");
        }
    }

    /**
     * @return a list of all configured cache names.
     */
    public static List<String> getCacheNames () {
        // A copy, so callers cannot change the pool through it.
        return new LinkedList<String> (REPOSITORY.cachePool.keySet ());
    }
}
