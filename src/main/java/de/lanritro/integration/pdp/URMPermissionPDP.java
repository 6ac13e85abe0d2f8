/*
 * Decides authorization from the permission principals of the request's subject. A non-blank
 * action is read as a boolean expression of permission names: each name is turned into an EL
 * variable preset to false, then set to true for each permission principal of the subject whose
 * module matches the application. Group principals are expanded into their members first. The
 * rewritten expression is evaluated with the JUEL implementation; a failed evaluation yields an
 * ERROR response. A blank action allows the request if any matching permission principal exists at
 * all.
 */
package de.lanritro.integration.pdp;

import de.odysseus.el.ExpressionFactoryImpl;
import de.odysseus.el.util.SimpleContext;
import de.lanritro.Copyright;
import de.lanritro.integration.util.StringUtils;
import de.lanritro.jaas_support.HasAttributes;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.el.ExpressionFactory;
import javax.el.ValueExpression;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright(value = "Copyright by Example Corp. All rights reserved.")
public class URMPermissionPDP implements PDP {

  private final static Logger LOGGER = LoggerFactory.getLogger(URMPermissionPDP.class);
  /**
   * A name starts with a letter and continues with word characters, ':' or '-', so "doc:read" is
   * one name.
   */
  private static final Pattern EXTRACT_NAMES_PATTERN = Pattern.compile("[a-zA-Z][\\w:\\-_]*");
  private static final Pattern REFINE_OPERATORS = Pattern.compile("\\s*([&|])\\s*");
  /**
   * Inserts "&&" where a name is followed only by whitespace and another name, e.g. "var_a var_b"
   * becomes "var_a && var_b"; "&&" and "||" are left alone because '&' and '|' are not word
   * characters.
   */
  private static final Pattern REPLACE_SPACE_OPERATOR = Pattern.compile("([\\w])\\s+([a-zA-Z])");
  private static final String VARIABLE_PREFIX = "var_";

  @Override
  public Response authorizationRequest(String application, String action, Context metadata) {
    // Create the ExpressionFactory
    ExpressionFactory factory = new ExpressionFactoryImpl();
    // Two shared expressions: every name in the action starts as false, and only held permissions
    // are switched to true.
    ValueExpression falseExpression = factory.createValueExpression(false, boolean.class);
    ValueExpression trueExpression = factory.createValueExpression(true, boolean.class);
    SimpleContext context = new SimpleContext();

    boolean test;
    if (StringUtils.isNotEmptyTrim(action)) {
      String actionExpression = "";
      Matcher matcher = EXTRACT_NAMES_PATTERN.matcher(action);
      int nextStart = 0;
      while (matcher.find()) {
        // Names may contain ':' and '-', which EL identifiers cannot, so each name becomes var_
        // plus the hex of its characters; distinct names give distinct variables. setPermission
        // uses the same mapping so both sides meet.
        String variableName = variableName(matcher.group());
        actionExpression += action.substring(nextStart, matcher.start()) + variableName;
        context.setVariable(variableName, falseExpression);
        nextStart = matcher.end();
      }
      // Keeps text after the last name, such as a closing parenthesis.
      if (nextStart < action.length()) {
        actionExpression += action.substring(nextStart);
      }

      //Fix logical expression
      //Add space before/after and/or
      actionExpression = REFINE_OPERATORS.matcher(actionExpression).replaceAll(" $1$1 ");
      //Connect with "&&" if operator is missing
      actionExpression = REPLACE_SPACE_OPERATOR.matcher(actionExpression).replaceAll("$1 && $2");

      metadata.subject.getPrincipals().stream().
        flatMap(this::flatMap).
        filter(this::isPermission).
        filter(HasAttributes.class::isInstance).
        map(HasAttributes.class::cast).
        filter(p -> isApplicationMatching(p, application)).
        forEach(p -> setPermission(p, context, trueExpression));

      try {
        // The result is coerced to String and parsed, so only a case-insensitive "true" allows;
        // any other value denies.
        test = Boolean.parseBoolean((String) factory.createValueExpression(context, "${" + actionExpression + "}", String.class).getValue(context));
      } catch(Throwable e) {
        LOGGER.error("Could not evaluate permission expression.", e);
        return new Response(ResponseType.ERROR, e.getMessage());
      }
    } else {
      // Blank action: holding any permission for the application is enough.
      test = metadata.subject.getPrincipals().stream().
        flatMap(this::flatMap).
        filter(this::isPermission).
        filter(HasAttributes.class::isInstance).
        map(HasAttributes.class::cast).
        anyMatch(p -> isApplicationMatching(p, application));
    }
    return new Response(test ? ResponseType.ALLOW : ResponseType.DENY);
  }

  /**
   * Recursively replaces each group by its members, depth-first, so nested groups are flattened
   * and group principals themselves are never emitted.
   */
  private Stream<Principal> flatMap(Principal p) {
    Stream.Builder<Principal> builder = Stream.builder();

    Enumeration<? extends Principal> e = members(p);
    if (e != null) {
      while (e.hasMoreElements()) {
        flatMap(e.nextElement()).forEach(builder::add);
      }
    } else {
      builder.add(p);
    }
    return builder.build();
  }

  /**
   * A group is any principal with a public members() method returning an Enumeration of its
   * member principals (e.g. the role groups of container login modules). Returns null for other
   * principals.
   */
  @SuppressWarnings("unchecked")
  public static Enumeration<? extends Principal> members(Principal p) {
    try {
      Object members = p.getClass().getMethod("members").invoke(p);
      return members instanceof Enumeration ? (Enumeration<? extends Principal>) members : null;
    } catch (ReflectiveOperationException | RuntimeException e) {
      return null;
    }
  }

  /**
   * Compares the exact class name, so subclasses of that principal class are not counted.
   */
  protected boolean isPermission(Principal p) {
    return "de.lanritro.jaas.principal.PermissionPrincipal".equals(p.getClass().getName());
  }

  /**
   * Builds the permission name as object_type:action, e.g. "doc" and "read" give "doc:read", the
   * same form the action expression uses; a principal missing either attribute grants nothing.
   */
  protected Optional<String> createVariableName(HasAttributes attributes) {
    if (attributes.getAttributeMap().get("object_type") != null && attributes.getAttributeMap().get("action") != null) {
      return Optional.of((String) attributes.getAttributeMap().get("object_type") + ":" + (String) attributes.getAttributeMap().get("action"));
    } else {
      return Optional.empty();
    }
  }

  /**
   * A null application accepts principals of any module.
   */
  private boolean isApplicationMatching(HasAttributes principal, String application) {
    return application == null || application.equals(principal.getAttributeMap().get("module"));
  }

  private void setPermission(HasAttributes principal, SimpleContext context, ValueExpression value) {
    createVariableName(principal).ifPresent(variable -> context.setVariable(variableName(variable), value));
  }

  /**
   * Each char becomes four hex digits, e.g. "a:" gives "var_0061003a".
   */
  private static String variableName(String name) {
    StringBuilder variable = new StringBuilder(VARIABLE_PREFIX);
    name.chars().forEach(c -> variable.append(String.format("%04x", c)));
    return variable.toString();
  }

}
