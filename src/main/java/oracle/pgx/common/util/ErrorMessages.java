package oracle.pgx.common.util;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

/**
 * Error messages by key, from the catalogue {@code oracle/pgx/common/util/messages.properties}.
 */
public final class ErrorMessages {

  /**
   * Locale.ROOT: the base catalogue is used whatever the JVM's default locale.
   */
  private static final ResourceBundle MESSAGES =
      ResourceBundle.getBundle("oracle.pgx.common.util.messages", Locale.ROOT);

  private ErrorMessages() {
  }

  /**
   * The message of the key with the arguments filled in, in order. Arguments are inserted as their
   * String form, so keys and line numbers appear without locale grouping. An unknown key gives the
   * key followed by the arguments, so no error is lost to a missing catalogue entry.
   */
  public static String getMessage(String key, Object... args) {
    // A null args array counts as no arguments, and a null argument prints as "null". Strings skip
    // number grouping, so 12345 stays 12345, not 12,345.
    Object[] texts = args == null ? new Object[0] : Arrays.stream(args).map(String::valueOf).toArray();
    if (!MESSAGES.containsKey(key)) {
      // Key "x" with arguments 1 and 2 gives "x [1, 2]".
      return texts.length == 0 ? key : key + " " + Arrays.toString(texts);
    }
    return new MessageFormat(MESSAGES.getString(key), Locale.ROOT).format(texts);
  }

  public static <T> T requireNonNull(T obj, String argName) {
    // The message is built only when obj is null.
    return Objects.requireNonNull(obj, () -> argName + " must not be null");
  }
}
