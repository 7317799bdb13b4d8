/*
 * Stand-in for the host platform's print work: tasks printed together into one file.
 */
package kd.bos.print.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PrintWork implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<PrintTask> printTasks = new ArrayList<>();
    private String printLang;
    private String pageId;
    private String expType;
    private Map<String, Object> extParam;

    public void add(PrintTask task) {
        printTasks.add(task);
    }

    public List<PrintTask> getPrintTasks() {
        return printTasks;
    }

    public String getPrintLang() {
        return printLang;
    }

    public void setPrintLang(String printLang) {
        this.printLang = printLang;
    }

    public String getPageId() {
        return pageId;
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
