package oracle.pgx.config;

/**
 * The "loading" section of a table config. It holds no setting yet: the table's flags live on
 * {@link GraphTableConfig} itself.
 */
public class TableLoadingConfig {
}
