package de.lanritro.integration.adapter.util.descriptor;

/**
 * this class provides a container for the length property of the column.
 */
public class ColumnLength
{
  private int beforeDotLength;

  private int afterDotLength;

  public ColumnLength(int length)
  {
    this.beforeDotLength = length;
  }

  public ColumnLength(int beforeLength, int afterLength)
  {
    this.beforeDotLength = beforeLength;
    this.afterDotLength = afterLength;
  }

  /**
   * "10.2" gives 10 and 2; "10" or "10." gives 10 and 0; ".2" gives 0 and 2; a blank value gives 0
   * and 0. Non-digits, including blanks around digits, throw NumberFormatException.
   */
  public ColumnLength(String value)
  {
    if (value == null) throw new NullPointerException("length is null");

    if (value.trim().length() == 0)
    {
      beforeDotLength = 0;
      afterDotLength = 0;
      return;
    }

    int dotPos = value.indexOf('.');
    if (dotPos < 0)
    {
      // in String gibt es keinen Punkt
      beforeDotLength = Integer.parseInt(value);
      afterDotLength = 0;
    }
    else if (dotPos == value.length() - 1)
    {
      // der Punkt ist am Ende des Strings
      beforeDotLength = Integer.parseInt(value.substring(0, dotPos));
      afterDotLength = 0;
    }
    else if (dotPos == 0)
    {
      // der Punkt ist am Anfang des Strings
      beforeDotLength = 0;
      afterDotLength = Integer.parseInt(value.substring(1));
    }
    else
    {
      // Punkt ist irgendwo in der Mitte
      beforeDotLength = Integer.parseInt(value.substring(0, dotPos));
      afterDotLength = Integer.parseInt(value.substring(dotPos + 1));
    }
  }

  public int getLength()
  {
    return beforeDotLength;
  }

  public int getAfterDotLength()
  {
    return afterDotLength;
  }

  public int getTotalLength()
  {
    // Example: "10.2" gives 12.
    return beforeDotLength + afterDotLength;
  }
}
