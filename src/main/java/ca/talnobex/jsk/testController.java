/*
 * Declares an empty class with no members, fields or annotations.
 */
package ca.talnobex.jsk;

public class testController {
}
