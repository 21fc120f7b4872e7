/*
 * Process-wide static strings, shared by every reader and null until assigned.
 */
package ca.talnobex.jsk.operation;

public class Versioning {

  public static String version;
  public static String chartVersion;

  public static String env;
  public static String pod;
  public static String region;
  public static String cluster;
}
