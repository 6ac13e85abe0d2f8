package de.lanritro.integration.engine;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

/**
 * Helps to find an available UserTransaction.
 */
public class UserTransactionFactory {

  /**
   * Lookup the naming context for UserTransaction or TransactionManager.
   *
   * @return a new UserTransaction or null
   */
  public UserTransaction createUserTransaction() {
    // Stays null when none of the sources below can be found.
    UserTransaction ut = null;
    try {
      final InitialContext ctx = new InitialContext();
      // Tried in order; once one succeeds, the later checks return it unchanged.
      ut = checkForUserTransaction(ut, ctx, "java:comp/UserTransaction");
      ut = checkForUserTransaction(ut, ctx, "java:/UserTransaction");
      ut = checkForTransactionManager(ut, ctx, "java:/TransactionManager");
    } catch ( NamingException e ) {
      // ut already null
    }
    return ut;
  }

  /**
   * Tries to lookup a UserTransaction in naming context.
   *
   * @param ut
   *          a previous UserTransaction or null
   * @param ctx
   *          the initial context to lookup
   * @param name
   *          name lookup in naming context
   * @return ut or newly looked up UserTransaction
   */
  private UserTransaction checkForUserTransaction(final UserTransaction ut, final Context ctx, final String name) {
    if ( ut != null ) {
      return ut;
    }
    try {
      // Any failure, including a bound object of another type, gives null so the next name is
      // tried.
      return (UserTransaction) ctx.lookup(name);
    } catch ( Exception e ) {
      return null;
    }
  }

  /**
   * Tries to lookup a UserTransaction via a naming context TransactionManager.
   *
   * @param ut
   *          a previous UserTransaction or null
   * @param ctx
   *          the initial context to lookup
   * @param name
   *          name of TransactionManager to lookup in naming context
   * @return ut or newly looked up UserTransaction
   */
  private UserTransaction checkForTransactionManager(final UserTransaction ut, final Context ctx, final String name) {
    if ( ut != null ) {
      return ut;
    }
    try {
      final TransactionManager tm = (TransactionManager) ctx.lookup(name);
      // Adapter that forwards every UserTransaction call to the found TransactionManager.
      return new UserTransaction() {

        @Override
        public void begin() throws NotSupportedException, SystemException {
          tm.begin();
        }

        @Override
        public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException, IllegalStateException, SystemException {
          tm.commit();
        }

        @Override
        public int getStatus() throws SystemException {
          return tm.getStatus();
        }

        @Override
        public void rollback() throws IllegalStateException, SecurityException, SystemException {
          tm.rollback();
        }

        @Override
        public void setRollbackOnly() throws IllegalStateException, SystemException {
          tm.setRollbackOnly();
        }

        @Override
        public void setTransactionTimeout(int timeout) throws SystemException {
          tm.setTransactionTimeout(timeout);
        }

      };
    } catch ( NamingException e ) {
      return null;
    }
  }
}
