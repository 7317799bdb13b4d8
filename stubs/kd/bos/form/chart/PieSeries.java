/*
 * Stand-in for the host platform's pie chart series: its name, its data (name -> value, in the order
 * added) and the properties set on it (radius, center, label, others by name).
 */
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

public class PieSeries {

    private final String name;
    private final Map<String, Number> data = new LinkedHashMap<>();
    private final Map<String, Object> props = new LinkedHashMap<>();

    public PieSeries(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addData(String itemName, Number value) {
        data.put(itemName, value);
    }

    public Map<String, Number> getData() {
        return data;
    }

    public void setRadius(String inner, String outer) {
        props.put("radius", new String[]{inner, outer});
    }

    public void setCenter(String x, String y) {
        props.put("center", new String[]{x, y});
    }

    public void setLabel(Label label) {
        props.put("label", label);
    }

    public void setPropValue(String prop, Object value) {
        props.put(prop, value);
    }

    public Map<String, Object> getProps() {
        return props;
    }
}
