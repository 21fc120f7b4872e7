/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package ca.talnobex.jsk.operation.trace;

public class TraceConfig {

}
