/*
 * Checked exception with no fields or message; callers can tell it only by type.
 */
package pl.brilemex.client.ex;

public class EmptySearchResultException extends Exception {
    public EmptySearchResultException(){}
}
