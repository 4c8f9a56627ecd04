/*
 * Checked exception with no fields; its type is the only information it carries.
 */
package pl.brilemex.client.ex;

public class AccessTokenException extends Exception {
}
