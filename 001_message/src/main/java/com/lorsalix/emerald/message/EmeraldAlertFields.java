package com.lorsalix.emerald.message;

/**
 * Coded values of the alert (602) and observer alive (700) fields.
 */
public interface EmeraldAlertFields {
  /** observer_type: an observer of another kind. */
  public static final int EA_OB_TYPE_OTHER = 0;
  /** observer_stream: the stream observed is unknown. */
  public static final long EA_OB_STREAM_UNKNOWN = 0;
  /** outcome_generic: the outcome is unknown. */
  public static final int EA_OUTCOME_UNKNOWN = 0;
}
