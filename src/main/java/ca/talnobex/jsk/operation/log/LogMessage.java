/*
 * Collects one log entry's key/value payload and its context fields, then toString serialises the
 * object itself with Jackson. Jackson reads the private fields directly and ignores getters, so
 * getPayload does not add a second copy of payload, and fields still null are omitted.
 */
package ca.talnobex.jsk.operation.log;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One structured log line built by Logger. toString renders the fields that are set as one JSON
 * object.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE)
public class LogMessage {
    /**
     * Shared by all instances; an ObjectMapper that is no longer being configured can serialise
     * from many threads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * LinkedHashMap keeps the payload keys in insertion order in the JSON. There is no setter, so
     * callers fill the map through getPayload. The map is never null, so payload is written even
     * when empty, as {}.
     */
    private final Map<String, String> payload = new LinkedHashMap<>();
    private String env;
    private String version;
    private String chartVersion;
    private String region;
    private String loggerName;
    private String operationName;
    private String traceId;

    public Map<String, String> getPayload() {
        return payload;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setChartVersion(String chartVersion) {
        this.chartVersion = chartVersion;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setLoggerName(String loggerName) {
        this.loggerName = loggerName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    @Override
    public String toString() {
        try {
            return MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // Rethrown unchecked because toString cannot declare JsonProcessingException.
            throw new IllegalStateException(e);
        }
    }
}
