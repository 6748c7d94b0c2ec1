package com.torterex.wsdk.domain.camera;

/**
 * How a legacy command's parameter is written into its URL.
 */
public enum ParameterFlag {
    /** The parameter is appended as given. */
    FLAG_NONE
}
