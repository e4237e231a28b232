package oracle.pgx.loaders.api;

import java.util.Objects;
import java.util.Optional;

import oracle.pgx.common.util.UnboxedDefaultValue;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.PgxObjectParser;
import oracle.pgx.runtime.string.GenericStringPool;

/**
 * Parses input and routes defaults. Subclasses decide how the strings are stored.
 */
public abstract class PropReadHelperString<Pool extends GenericStringPool<?>>
    extends PropReadHelper {

  PropReadHelperString(
      final String propertyName,
      final UnboxedDefaultValue defVal,
      final PgxObjectParser.ErrorHandlingConfig errorHandlingConfig) {
    super(propertyName, defVal, errorHandlingConfig);
  }

  @Override
  public final void addValue(final Object object, final long lineNumber) throws LoaderException {
    final String string = objectParser.parseToUnescapedString(object, lineNumber);
    // Objects.equals also matches null against a null default. Parsed values equal to the default
    // and explicit defaults therefore reach addValueInternal the same way.
    if (Objects.equals(string, defVal.getString())) {
      addDefault();
    } else {
      addValueInternal(string);
    }
  }

  @Override
  public final void addDefault() {
    // The default string is passed on unchanged, even when it is null.
    addValueInternal(defVal.getString());
  }

  @Override
  public final Object getValueFor(final Object o) throws LoaderException {
    if (o == null) {
      // A null input yields the default string.
      return defVal.getString();
    }
    return o;
  }

  protected abstract void addValueInternal(String value);

  /**
   * @return whether the String Property has only a single String value assigned to it. This can be
   * used to create String Properties that only have a single value assigned to them.
   */
  public abstract boolean hasSingleValueOnly();

  /**
   * @return the single String value if {@link #hasSingleValueOnly()} is {@code true}, an empty
   * {@link Optional} otherwise
   */
  public abstract Optional<String> getSingleValue();

  /**
   * @return the StringPool of the String-based Property, if any.
   */
  public abstract Optional<Pool> getStringPool();

  /**
   * @return whether the String-based Property uses a global String pool
   */
  public abstract boolean hasGlobalPool();
}
