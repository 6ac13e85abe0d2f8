/*
 * Turns one ModuleBuilderConfiguration into a module. buildActionModule loads the configured class
 * by name, requires it to extend X4ModuleImpl, creates it through its no-argument constructor, and
 * sets id, name, engine, engine context, label and parameters in that order. The finished module
 * is then passed to ChainBuilder.buildChain. Build time is logged at debug level under the label,
 * or under the module name when no label is set.
 */
package de.lanritro.integration.engine;

import de.lanritro.integration.engine.interceptor.impl.ChainBuilder;
import de.lanritro.integration.logging.i18n.ResourceBundle;

import java.io.Serializable;
import java.security.InvalidParameterException;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModuleBuilder implements Serializable {

  private static final long serialVersionUID = -942699623098368924L;
  
  private final ModuleBuilderConfiguration moduleConfig;
  
  private static final Logger LOGGER = LoggerFactory.getLogger(ModuleBuilder.class); 
  private static final ResourceBundle BUNDLE = ResourceBundle.getInstance("de/lanritro/integration/general_bundle");
  private static final String MISSING_REQUIRED_PARAMETERS = "Missing required parameters";

  /**
   * Rejecting null here means later builds never need to check the configuration.
   */
  public ModuleBuilder(ModuleBuilderConfiguration config) throws NullPointerException {
    super();
    if ( config == null )
      throw new NullPointerException("config is null");
    this.moduleConfig = config;
  }

  public X4Module buildModule(X4engine engine) throws ReflectiveOperationException {
    return ChainBuilder.buildChain(buildActionModule(engine));
  }

  private X4Module buildActionModule(X4engine engine) throws ReflectiveOperationException {
    final long start = System.currentTimeMillis();
    Class<?> actionClass = Class.forName(moduleConfig.getClassName());
    // asSubclass throws ClassCastException when the configured class does not extend X4ModuleImpl.
    Class<? extends X4ModuleImpl> casted = actionClass.asSubclass(X4ModuleImpl.class);
    X4ModuleImpl action = casted.newInstance();
    action.initX4Module(moduleConfig.getActionID(), moduleConfig.getModuleName(), engine);
    action.setContext(engine.getEngineContext());
    action.setLabel(moduleConfig.getLabel());
    // setParameters reports false when required parameters are missing; the half-built module is
    // then abandoned by throwing InvalidParameterException.
    if ( !action.setParameters(moduleConfig.getParameters()) ){
      throw new InvalidParameterException(MISSING_REQUIRED_PARAMETERS);
    }
    final long creating_time = System.currentTimeMillis() - start;
    LOGGER.debug(MessageFormat.format(BUNDLE.getString("module_build_time"), 
     moduleConfig.getLabel() == null ? moduleConfig.getModuleName() : moduleConfig.getLabel(),
     Long.valueOf(creating_time)  ));
    return action;
  }

  public ModuleBuilderConfiguration getModuleConfig() {
    return moduleConfig;
  }
    
}
