package de.lanritro.integration.engine;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Objects;

/**
 * List of possible types for placeholder conditions. Each type stands for its
 * own way to compare two string values of the same type (STRING, BOOLEAN,
 * INTEGER, DECIMAL and DATE).<br>
 * <br>
 * <ul>
 * <li>STRING: {@code evaluate(valueA, operator, valueB)} will return
 * {@code evaluate("4711", ">", "16500") == true} as strings are alphanumeric
 * compared.</li>
 * <li>BOOLEAN: {@code evaluate("true", "=", "false")} will return
 * {@code false}.</li>
 * <li>INTEGER: {@code evaluate("42", "<", "99")} will return {@code true}.</li>
 * <li>DECIMAL: {@code evaluate("32", ">=", "99.9")} will return
 * {@code false}.</li>
 * <li>DATE: {@code evaluate("2019-06-04", ">=", "1985-06-11")} will return
 * {@code true}.</li>
 * </ul>
 * 
 *
 */
public enum ConditionType {

  STRING {

    @Override
    protected int compare(String a, String b) {
      // A null a sorts before everything; a null b with non-null a throws NullPointerException
      // from compareTo.
      return a == null ? -1 : a.compareTo(b);
    }

    @Override
    protected boolean equals(String a, String b) {
      return Objects.equals(a, b);
    }

    @Override
    public boolean evaluate(String valueA, String operation, String valueB) {
      // String-only operators are checked first; all others fall back to the shared comparison
      // operators.
      switch (operation) {
      case "contains":
        return contains(valueA, valueB);
      case "startsWith":
        return startsWith(valueA, valueB);
      case "endsWith":
        return endsWith(valueA, valueB);
      default:
        return super.evaluate(valueA, operation, valueB);
      }
    }

    private boolean contains(String a, String b) {
      // valueA is searched for inside valueB, so contains("ell", "hello") is true; a null b gives
      // false.
      return b != null && b.contains(a);
    }

    private boolean startsWith(String a, String b) {
      return b != null && b.startsWith(a);
    }

    private boolean endsWith(String a, String b) {
      return b != null && b.endsWith(a);
    }
  },

  BOOLEAN {

    @Override
    protected int compare(String a, String b) {
      // Anything but "true" (any case), including null, parses as false, and false sorts before
      // true.
      return Boolean.compare(Boolean.parseBoolean(a), Boolean.parseBoolean(b));
    }

    @Override
    protected boolean equals(String a, String b) {
      return Objects.equals(Boolean.parseBoolean(a), Boolean.parseBoolean(b));
    }
  },

  INTEGER {

    @Override
    protected int compare(String a, String b) {
      // Null or non-integer text throws NumberFormatException, which is an
      // IllegalArgumentException.
      return Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
    }

    @Override
    protected boolean equals(String a, String b) {
      return Objects.equals(Integer.parseInt(a), Integer.parseInt(b));
    }
  },

  DECIMAL {

    @Override
    protected int compare(String a, String b) {
      return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
    }

    @Override
    protected boolean equals(String a, String b) {
      // Compared as numbers, so "1.0" and "1.00" are equal.
      return Objects.equals(Double.parseDouble(a), Double.parseDouble(b));
    }
  },

  DATE {

    @Override
    protected int compare(String a, String b) {
      return parse(a).compareTo(parse(b));
    }

    @Override
    protected boolean equals(String a, String b) {
      return Objects.equals(parse(a), parse(b));
    }

    private LocalDate parse(String text) {
      try {
        // Only yyyy-MM-dd is accepted; parse failures become IllegalArgumentException, while null
        // text throws NullPointerException.
        return LocalDate.from(DateTimeFormatter.ISO_LOCAL_DATE.parse(text));
      } catch (DateTimeParseException e) {
        throw new IllegalArgumentException(e);
      }
    }
  };

  public boolean evaluate(String valueA, String operation, String valueB) {
    // A null operation throws NullPointerException; an unknown one throws
    // IllegalArgumentException.
    switch (operation) {
    case "=":
      return equals(valueA, valueB);
    case "!=":
    case "<>":
      return notEquals(valueA, valueB);
    case "<":
      return less(valueA, valueB);
    case "<=":
      return lessOrEqual(valueA, valueB);
    case ">":
      return greater(valueA, valueB);
    case ">=":
      return greaterOrEqual(valueA, valueB);

    default:
      throw new IllegalArgumentException("Type \"" + name() //
          + "\" does not support the operation \"" + operation + "\".");
    }
  }

  protected boolean notEquals(String a, String b) {
    return !equals(a, b);
  }

  protected boolean less(String a, String b) {
    return compare(a, b) < 0;
  }

  protected boolean lessOrEqual(String a, String b) {
    return compare(a, b) <= 0;
  }

  protected boolean greater(String a, String b) {
    // Derived by negation, so a subclass only has to supply compare and equals.
    return !lessOrEqual(a, b);
  }

  protected boolean greaterOrEqual(String a, String b) {
    return !less(a, b);
  }

  /**
   * Compare the string representation of a value of the same type. Which
   * comparison method will be used based on the used type. Details you'll find
   * within the implementation in each subclass.<br>
   * <br>
   * The return will be like any other compare method:
   * <ul>
   * <li>returns 0 if having equality.</li>
   * <li>returns a value smaller than 0 if a is smaller than b.</li>
   * <li>returns a value bigger than 0 if a is bigger than b.</li>
   * </ul>
   * 
   * @param a
   *          value A as string to be compared with b
   * @param b
   *          value B as string to be compared with a
   * @return 0 if a is equal b 0 &lt; b if a &lt; b 0 &gt; b if a &gt; b based
   *         on ConditionType implementations
   */
  protected abstract int compare(String a, String b);

  protected abstract boolean equals(String a, String b);

}
