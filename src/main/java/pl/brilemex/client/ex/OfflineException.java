/*
 * Checked exception with no state of its own; catching it by type is the whole signal.
 */
package pl.brilemex.client.ex;

public class OfflineException extends Exception {
}
