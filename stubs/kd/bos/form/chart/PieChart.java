/*
 * Stand-in for the host platform's pie chart control. It keeps its series (state "series"), and
 * the title, legend and other properties set on it under "title.NAME", "legend.NAME" and "NAME".
 */
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class PieChart extends Control {

    @SuppressWarnings("unchecked")
    public PieSeries createSeries(String name) {
        PieSeries series = new PieSeries(name);
        ((List<PieSeries>) state().computeIfAbsent("series", k -> new ArrayList<PieSeries>())).add(series);
        return series;
    }

    public void setTitlePropValue(String prop, Object value) {
        state().put("title." + prop, value);
    }

    public void setLegendPropValue(String prop, Object value) {
        state().put("legend." + prop, value);
    }

    public void addProperty(String prop, Object value) {
        state().put(prop, value);
    }

    @SuppressWarnings("unchecked")
    public void addFuncPath(List<Object> path) {
        ((List<List<Object>>) state().computeIfAbsent("funcPaths", k -> new ArrayList<List<Object>>())).add(path);
    }

    public void setShowTitle(boolean show) {
        state().put("showTitle", show);
    }

    public void setShowLegend(boolean show) {
        state().put("showLegend", show);
    }

    public void setLegendVertical(boolean vertical) {
        state().put("legendVertical", vertical);
    }

    public void setShowTooltip(boolean show) {
        state().put("showTooltip", show);
    }
}
