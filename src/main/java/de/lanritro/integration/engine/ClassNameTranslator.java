/*
 * Maps class names through a properties resource that the single instance loads once; a name with
 * no mapping is returned unchanged.
 */
package de.lanritro.integration.engine;

import de.lanritro.integration.logging.LogHelper;

import java.io.InputStream;
import java.util.Properties;

public class ClassNameTranslator {
  
  private static ClassNameTranslator instance = new ClassNameTranslator();
      
  Properties mapping = new Properties();

  private ClassNameTranslator(){
    try(InputStream in = getClass().getClassLoader().getResourceAsStream("de/lanritro/integration/engine/oldnames.prop")){
      mapping.load(in);
    }
    catch(Exception e){
      LogHelper.generalError(e);
    }
  }

  public static ClassNameTranslator getInstance(){
    return instance;
  }
  
  public String getClassName(String name){
    // Spaces are removed only for the lookup: "a b" is looked up as "ab", but an unmapped name is
    // returned with its spaces.
    String pom =  mapping.getProperty(name.replace(" ", ""));
    if ( pom == null )
      return name;
    else
      return pom;
  }

}
