package kd.bos.entity.report;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The parameters of a report task, with its other query parameters by key.
 */
public class ReportTaskParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private Map<String, Object> customParam = new HashMap<>();

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }
}
