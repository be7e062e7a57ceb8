package pl.Bo5.model;

/**
 * informacja o synchronizcji wątków.
 */
public @interface ThreadSafe {

}
