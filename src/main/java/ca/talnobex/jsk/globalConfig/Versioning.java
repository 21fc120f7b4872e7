/*
 * Copies deployment metadata from the versioning properties into static fields when Spring builds
 * this configuration bean, so code anywhere can read them without injection. Until that bean is
 * constructed, every one of these fields is null.
 */
package ca.talnobex.jsk.globalConfig;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class Versioning {
    public static String serviceName;
    public static String version;
    public static String chartVersion;
    public static String env;
    public static String pod;
    public static String region;
    public static String nodeName;

    /**
     * Each placeholder defaults to "-", so a missing property yields "-" rather than failing
     * startup; note that the podName property feeds the field named pod.
     */
    public Versioning(@Value("${talnobex.jsk.versioning.serviceName:-}") String serviceName,
                      @Value("${talnobex.jsk.versioning.version:-}") String version,
                      @Value("${talnobex.jsk.versioning.chartVersion:-}") String chartVersion,
                      @Value("${talnobex.jsk.versioning.env:-}") String env,
                      @Value("${talnobex.jsk.versioning.podName:-}") String podName,
                      @Value("${talnobex.jsk.versioning.region:-}") String region,
                      @Value("${talnobex.jsk.versioning.nodeName:-}") String nodeName) {


        Versioning.serviceName = serviceName;
        Versioning.version = version;
        Versioning.chartVersion = chartVersion;
        Versioning.env = env;
        Versioning.pod = podName;
        Versioning.region = region;
        Versioning.nodeName = nodeName;
    }
}
