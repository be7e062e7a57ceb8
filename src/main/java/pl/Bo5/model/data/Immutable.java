package pl.Bo5.model.data;

/**
 * Marks classes whose state does not change after construction.
 */
public @interface Immutable {
}
