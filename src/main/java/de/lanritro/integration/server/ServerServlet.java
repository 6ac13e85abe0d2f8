/*
 * Starts the shared iXserv instance when the servlet is initialized and stops it when the servlet
 * is destroyed.
 */
package de.lanritro.integration.server;

import de.lanritro.integration.logging.LogHelper;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerServlet extends HttpServlet {
  private static final long serialVersionUID = -9334320053293L;

  private static final Logger LOGGER = LoggerFactory.getLogger(ServerServlet.class);

  private iXserv server = iXserv.INSTANCE;

  //not @Override
  public void init() throws ServletException {
    start();
  }

  //not @Override
  public void destroy() {
    stop();
  }

  private void start() throws ServletException {
    try {
      server.start();
    } catch (Throwable e) {
      e.printStackTrace();
      LOGGER.error("Exception while starting Xserv.",e);
      LogHelper.generalError(e);
      // Any startup failure, even an Error, is logged and rethrown as ServletException so the
      // container does not put the servlet into service.
      throw new ServletException(e);
    }
  }

  private void stop() {
    try {
      // Stop is skipped while the server reports the state "error" in any letter case. Any failure
      // during stop, including a null state, is only logged, so destroy never throws.
      if (!getServState().equalsIgnoreCase("error") ) {
        server.stop();
      }
    } catch (Throwable e) {
      LogHelper.generalError(e);
    }
  }

  private String getServState() {
    return server.getState();
  }

}
