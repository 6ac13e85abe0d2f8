package de.lanritro.integration.engine;

import de.lanritro.integration.engine.debug.impl.DebugHandler;
import de.lanritro.integration.engine.engineinterceptor.api.InterceptorBuilder;
import de.lanritro.integration.engine.engineinterceptor.impl.ContextVariablesClosingInterceptorBuilder;
import de.lanritro.integration.engine.engineinterceptor.impl.InitializationInterceptorBuilder;
import de.lanritro.integration.util.x4documents.X4Document;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.transaction.UserTransaction;

/**
 * Factory for creating X4engine instances
 */
public class X4engineFactory {

	/**
	 * Builders run in list order and each wraps the result of the one before, so the last
	 * builder's interceptor ends up outermost.
	 */
	private static final List<InterceptorBuilder> STANDARD_ASPECT_BUILDERS = Arrays.asList(
			new ContextVariablesClosingInterceptorBuilder()
			, new InitializationInterceptorBuilder()
	);

    /**
     * The default supplier yields handlers that return an empty Optional for every input. It is
     * used until a supplier is registered, and again after null is registered.
     */
    private static final Supplier<DebugHandler> NOOP = () -> e -> Optional.empty();
    /**
     * The supplier is invoked once per engine. Each engine therefore gets whatever instance the
     * supplier hands out at that moment.
     */
    private static final AtomicReference<Supplier<DebugHandler>> defaultDebugHandler = new AtomicReference<>(NOOP);

    private X4engineFactory() {}

    /**
     * Sets the default debug handler on the root engine and its child engines
     * where no debug handler is present.
     *
     * @param restoredEngine engine to add the debug handler if needed
     * @return the restored engine
     */
    public static X4engine restoreEngineDebugHandler(X4engine restoredEngine) {
    	// Starts at the root so the chain is covered no matter which engine in it was restored.
    	X4engine rootEngine = restoredEngine.getRootEngine();
        restoreDebugHandler(rootEngine);
        return restoredEngine;
    }

    private static void restoreDebugHandler(X4engine engine) {
        // Recursion stops at the first engine that already has a handler, so its child engines are
        // not visited.
        if(engine.getDebugHandler() == null) {
            engine.setDebugHandler(defaultDebugHandler.get().get());

            if(engine.getEngineContext().getChildEngine() != null) {
                restoreDebugHandler(engine.getEngineContext().getChildEngine());
            }
        }
    }

    /**
     * Register the default DebugHandler
     * @param defaultDebugHandler supplier of the default handler; null resets to a no-op handler
     */
    public static void registerDefaultDebugHandler(Supplier<DebugHandler> defaultDebugHandler) {
        X4engineFactory.defaultDebugHandler.set(defaultDebugHandler == null ? NOOP : defaultDebugHandler);
    }

    /**
     * creates and initializes an X4engine instance as the Token for a process execution
     */
    public static X4engine createProcessInstance(String userId, String wrkFile, UserTransaction ut, Map<String, Object> processCTXInitParams, X4Document input, Object initParams) {
    	X4engineImpl engine = new X4engineImpl(userId, wrkFile,  ut, processCTXInitParams, input, initParams);
    	engine.setDebugHandler(defaultDebugHandler.get().get());
        return attachAspects(engine);
    }

    /**
     * creates and initializes an X4engine instance as the Token for a sub process execution
     */
    public static X4engine createSubProcessInstance(String userId, String wrkFile, UserTransaction ut, Map<String, Object> processCTXInitParams, X4Document input, Object initParams, X4engine parentEngine) {
        X4engine engine = new X4engineImpl(userId, wrkFile,  ut, processCTXInitParams, input, initParams);
        ((X4engineImpl) engine).setSubProcessFlag(true);
        // Aspects are attached before the context is configured. setOwnEngine inside attachAspects
        // already points the context at the outermost wrapper.
        engine = attachAspects(engine);
        engine.getEngineContext().setTxFlag( parentEngine.getEngineContext().isInTx());
        // Reads the parent's current action ID, so the parent must have an execution position when
        // the sub process is created.
        engine.getEngineContext().setParentStackPath( parentEngine.getEngineContext().getStackPath(parentEngine.getExecPos().getActionID()) );
        //crosslink parent and child engine
        parentEngine.getEngineContext().setChildEngine(engine);
        engine.setParentEngine(parentEngine);

        return engine;
    }

    private static X4engine attachAspects(X4engine engine, List<InterceptorBuilder> aspectBuilders) {
        X4engine result = engine;
        InterceptorBuilder interceptorBuilder = null;
        for (Iterator<InterceptorBuilder> iterator = aspectBuilders.iterator(); iterator.hasNext();) {
            interceptorBuilder = iterator.next();
            result = interceptorBuilder.attachInterceptor(result);
        }
        // The context records the outermost wrapper, not the bare engine passed in.
        result.getEngineContext().setOwnEngine(result);

        return result;
    }

    /**
     * Public so that restored engines can be wrapped again with the standard builders.
     */
    public static X4engine attachAspects(X4engine engine) {
        return attachAspects(engine, STANDARD_ASPECT_BUILDERS);
    }
}
