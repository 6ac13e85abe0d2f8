/*
 * Defines the contract of a policy decision point: a caller passes the application, the action and
 * a Context holding a JAAS Subject, and gets back a Response whose type is ALLOW, DENY,
 * DECISION_DELAYED or ERROR, with an optional reason text. Response values are immutable, and
 * ALLOW and DENY are shared instances without a reason.
 */
package de.lanritro.integration.pdp;

import de.lanritro.Copyright;

import java.util.Optional;

import javax.security.auth.Subject;

/**
 * Policy decision point: decides whether a subject may perform an action in an application.
 */
@Copyright(value = "Copyright by Example Corp. All rights reserved.")
public interface PDP {

  Response authorizationRequest(String application, String action, Context context);

  /**
   * What the decision is made about.
   */
  @Copyright(value = "Copyright by Example Corp. All rights reserved.")
  class Context {
    public final Subject subject;

    public Context(Subject subject) {
      this.subject = subject;
    }
  }

  enum ResponseType {
    ALLOW, DENY, DECISION_DELAYED, ERROR
  }

  /**
   * The decision, with an optional reason for the requester.
   */
  @Copyright(value = "Copyright by Example Corp. All rights reserved.")
  class Response {
    public static final Response ALLOW = new Response(ResponseType.ALLOW);
    public static final Response DENY = new Response(ResponseType.DENY);

    public final ResponseType type;
    public final Optional<String> reason;

    public Response(ResponseType type) {
      this(type, null);
    }

    public Response(ResponseType type, String reason) {
      this.type = type;
      // A null reason becomes Optional.empty(), so the reason field itself is never null.
      this.reason = Optional.ofNullable(reason);
    }
  }
}
