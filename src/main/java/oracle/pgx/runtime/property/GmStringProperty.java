package oracle.pgx.runtime.property;

/**
 * STRING column (string properties, edge labels).
 */
public abstract class GmStringProperty implements GmProperty<String> {
}
