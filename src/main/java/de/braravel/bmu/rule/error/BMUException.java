package de.braravel.bmu.rule.error;

/**
 * Checked exception by which the helpers of this library report a failure.
 */
public class BMUException extends Exception {

  private static final long serialVersionUID = 1L;

  public BMUException(String message) {
    super(message);
  } // BMUException

  public BMUException(String message, Throwable cause) {
    super(message, cause);
  } // BMUException
} // class
