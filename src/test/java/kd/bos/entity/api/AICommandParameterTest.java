/*
 * Checks that AICommandParameter.toString writes its parameter map as JSON; the LinkedHashMap
 * keeps insertion order, so action comes before interval and the number stays unquoted.
 */
package kd.bos.entity.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;

import org.junit.jupiter.api.Test;

class AICommandParameterTest {

    @Test
    void toStringIsTheParametersAsJson() {
        AICommandParameter parameter = new AICommandParameter();
        parameter.setPara(new LinkedHashMap<>());
        parameter.setParameter(AICommandParameter.ACTION, "open");
        parameter.setParameter(AICommandParameter.INTERVAL, 3);
        assertEquals("{\"action\":\"open\",\"interval\":3}", parameter.toString());
    }
}
