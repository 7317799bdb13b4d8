/*
 * Stand-in for the host platform's print work: the tasks, the language, the export type and the
 * extra parameters handed to the templates' print plug-ins.
 */
package kd.bos.print.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PrintWork {

    private final List<PrintTask> tasks = new ArrayList<>();
    private String printLang;
    private String pageId;
    private String expType;
    private Map<String, Object> extParam;

    public void add(PrintTask task) {
        tasks.add(task);
    }

    public List<PrintTask> getTaskList() {
        return tasks;
    }

    public void setPrintLang(String printLang) {
        this.printLang = printLang;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getExpType() {
        return expType;
    }

    public void setExpType(String expType) {
        this.expType = expType;
    }

    public Map<String, Object> getExtParam() {
        return extParam;
    }

    public void setExtParam(Map<String, Object> extParam) {
        this.extParam = extParam;
    }
}
