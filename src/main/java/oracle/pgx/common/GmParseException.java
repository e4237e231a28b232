package oracle.pgx.common;

import java.text.ParseException;

/**
 * Parse error of an input file: the line it happened on and the offset within that line.
 */
public class GmParseException extends ParseException {

  private final int lineNumber;

  public GmParseException(String message, int lineNumber, int errorOffset) {
    // errorOffset counts within the line, not within the file.
    super(message, errorOffset);
    this.lineNumber = lineNumber;
  }

  public int getLineNumber() {
    return lineNumber;
  }
}
