package oracle.pgx.runtime.util.arrays;

/**
 * Initialisation mode of newly allocated arrays.
 */
public enum Initialize {
  /** Contents are left as allocated; the caller fills every slot. */
  NO_INIT
}
