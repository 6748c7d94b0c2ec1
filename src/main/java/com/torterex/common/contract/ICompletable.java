package com.torterex.common.contract;

/**
 * Told when something has completed.
 */
public interface ICompletable {
    void onComplete();
}
