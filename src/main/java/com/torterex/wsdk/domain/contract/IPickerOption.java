package com.torterex.wsdk.domain.contract;

/**
 * A choice offered in a picker, identified by its value.
 */
public interface IPickerOption {
    int getValue();
}
