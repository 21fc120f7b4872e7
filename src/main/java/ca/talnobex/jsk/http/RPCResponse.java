/*
 * Declares a generic type with a parameter T and no members.
 */
package ca.talnobex.jsk.http;

public class RPCResponse<T> {
}
