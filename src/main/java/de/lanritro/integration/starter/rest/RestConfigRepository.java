/*
 * Keeps one parsed RestConfig per registered URL in a singleton that also listens to server
 * bootstrap events. Registering a new URL parses it at once, serverStarted re-parses every
 * registered URL, reloadConfiguration re-parses one, and serverShutdown forgets all of them. Each
 * entry carries its own read-write lock, and parsing runs under the write lock, so getRestconfig
 * waits until a parse in progress has finished.
 */
package de.lanritro.integration.starter.rest;

import de.lanritro.integration.server.iXserv;
import de.lanritro.x4.server.bootstrap.BootstrapListenerAdapter;

import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.dom4j.DocumentException;
import org.slf4j.Logger;

/**
 * Holds one parsed RestConfig per registered URL. Parsing happens on the first registration of a
 * URL (servlets register after serverStarted), on server start and on explicit reload.
 */
public class RestConfigRepository extends BootstrapListenerAdapter {
    public static final RestConfigRepository INSTANCE = new RestConfigRepository();

    private Map<URL, RestConfigWithMetadata> registeredRestConfigs = new ConcurrentHashMap<>();
    
    private RestConfigRepository() {}

    public void registerConfiguration(URL restconfigURL, Logger logger) {
        // putIfAbsent lets only the first registration of a URL trigger a parse; later calls keep
        // the first logger.
        if (registeredRestConfigs.putIfAbsent(restconfigURL, new RestConfigWithMetadata(logger)) == null) {
            updateConfiguration(restconfigURL);
        }
    }

    public void reloadConfiguration(URL restconfigURL) {
        updateConfiguration(restconfigURL);
    }

    /**
     * Empty when the URL was never registered or its first parse failed. A failed reload keeps the
     * previous config, because fillMetadata returns before assigning it.
     */
    public Optional<RestConfig> getRestconfig(URL restconfigURL) {
        RestConfigWithMetadata metadata = registeredRestConfigs.get(restconfigURL);
        if (metadata != null) {
            metadata.lock.readLock().lock();
            try {
                return Optional.ofNullable(metadata.restConfig);
            } finally {
                metadata.lock.readLock().unlock();
            }
        }
        return Optional.empty();
    }

    private void updateConfiguration(URL restconfigURL) {
        RestConfigWithMetadata metadata = registeredRestConfigs.get(restconfigURL);
        // Unregistered URLs are ignored, so reloading a URL that was never registered does
        // nothing.
        if (metadata != null) {
            metadata.lock.writeLock().lock();

            try {
                fillMetadata(restconfigURL, metadata);
            } finally {
                metadata.lock.writeLock().unlock();
            }
        }
    }

    private void fillMetadata(URL restconfigURL, RestConfigWithMetadata metadata) {
        // The context class loader is switched to iXserv's loader only during parsing and is
        // restored in finally, on success and on every failure path.
        ClassLoader oldContext = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(iXserv.class.getClassLoader());

            metadata.logger.info("Configuration for ReST-Service found ({}). ReST-Service is enabled.", restconfigURL);
            // The assignment is only reached when parsing succeeds; the "enabled" message above is
            // logged before the attempt.
            metadata.restConfig = RestConfig.parse(restconfigURL);
        } catch (IOException e) {
            metadata.logger.warn("Configuration for ReST-Service not found ({}). ReST-Service is disabled.", restconfigURL);
            metadata.logger.debug(restconfigURL+" not found.", e);
            return;
        } catch (DocumentException e) {
            metadata.logger.warn("Configuration for ReST-Service not parsable (" + restconfigURL
                    + "). ReST-Service is disabled.", e);
            return;
        } catch (Exception e) {
            metadata.logger.error("Could not read and activate configuration. ReST-Service is disabled.", e);
            return;
        } finally {
            Thread.currentThread().setContextClassLoader(oldContext);
        }
    }

    @Override
    public void serverStarted() {
        registeredRestConfigs.forEach((url, metadata) -> updateConfiguration(url));
    }

    @Override
    public void serverShutdown() {
        // After clearing, getRestconfig returns empty until the URL is registered again.
        registeredRestConfigs.clear();
    }

    /**
     * Per-URL state; restConfig stays null until the first successful parse.
     */
    private static final class RestConfigWithMetadata {
        private RestConfig restConfig;
        private Logger logger;
        private ReadWriteLock lock = new ReentrantReadWriteLock();
    
        public RestConfigWithMetadata(Logger logger) {
            this.logger = logger;
        }
    }
}
