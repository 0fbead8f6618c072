/*
 * Shared network constants: timeouts of 30000 and 15000 and 5 retries.
 */
package app.util;

public class NetworkConfig {
  public static final Integer
    LONG_TIMEOUT_MS = 30000,
    SHORT_TIMEOUT_MS = 15000,
    MAX_RETRIES = 5;
}
