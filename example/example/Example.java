/*
 * The example: does the host's part for one run. It loads a JSON seed file into the store, sets
 * the current user, opens a form by id (a stored record of any form but a list as formId:pk, a
 * new one as formId, a list by its list form id), does what a user does as the arguments say, and
 * prints what the page shows and what changed in the store.
 *
 * Usage: Example SEED.json USERID FORM[:PK][?KEY=VALUE&...] [ACTION...]
 *   ?KEY=VALUE&...          custom parameters of the opening, as its opener or a menu gives them:
 *                           a text, true/false a Boolean, KEY:int=N an Integer
 *   click:KEY               click a control
 *   item:TOOLBAR:ITEM       pick a toolbar item
 *   set:FIELD=VALUE         set a field by its type in forms.json: a reference takes an id, a
 *                           multi-valued one ids (11,12), a plain field yyyy-MM-dd a date, true/false
 *                           a Boolean, else the text (an undeclared field: a number is a number)
 *   row:ENTRY:ROW           make ROW the current (and selected) row of the entry grid ENTRY
 *   addrow:ENTRY            add a row to the entry ENTRY and make it the current row
 *   op:KEY                  run an operation
 *   confirm:Yes|No          answer the last confirm box
 *   select:PK,PK            select list rows
 *   filter:FIELD=VALUE      pick a value in the list's filter panel column FIELD (a reference: an id,
 *                           several values: V1,V2); the list reloads with it
 *   pick:LIST:PK            select the row PK in the list LIST embedded in the form (its rows are printed)
 *   link:GRID:FIELD:ROW     click the hyperlink cell of a grid's field in a row (link:LIST:FIELD: of an
 *                           embedded list's selected row)
 *   cell:GRID:FIELD:ROW     click the cell of a grid's field in a row
 *   f7:FIELD                open the lookup of a reference field and act on it (its rows are printed)
 *   child                   act on the last form shown from here on
 *   close:JSON              close the current child form returning JSON data (yyyy-MM-dd texts as
 *                           dates), and go back to its parent
 *   show                    print the current page now
 *   open:FORM[:PK][?...]    open a form (on the record PK) from the current page and act on it
 *   tips:KEY                hover the field KEY: its tip form opens
 *   task:CLASS              run the scheduled task of that class (as the current user)
 *   print:CLASS:DS[:JSON]   load the custom data source DS of that print plug-in (JSON: its extra
 *                           parameters, yyyy-MM-dd texts as dates) and print the rows
 */
package example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.stub.FormMeta;
import kd.bos.stub.Store;
import kd.bos.stub.StandInView;

public final class Example {

    private Example() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.out.println("usage: Example SEED.json USERID FORM[:PK] [ACTION...]");
            return;
        }
        Store.get().loadSeed(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        Store.get().clearChanges();
        RequestContext.login(Long.parseLong(args[1]), 0L);
        StandInView view = StandInView.open(parameter(args[2]));
        for (int i = 3; i < args.length; i++) {
            view = act(view, args[i]);
        }
        print(view);
        System.out.println("store changes: " + Store.get().changes());
    }

    @SuppressWarnings("unchecked")
    private static StandInView act(StandInView view, String action) {
        String[] parts = action.split(":", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "click":
                view.click(arg);
                return view;
            case "item":
                String[] item = arg.split(":", 2);
                view.itemClick(item[0], item[1]);
                return view;
            case "set":
                String[] field = arg.split("=", 2);
                view.getModel().setValue(field[0], fieldValue(view, field[0], field[1]));
                return view;
            case "row":
                String[] row = arg.split(":", 2);
                view.getModel().setEntryCurrentRowIndex(row[0], Integer.parseInt(row[1]));
                if (view.getControl(row[0]) instanceof kd.bos.form.control.EntryGrid) {
                    ((kd.bos.form.control.EntryGrid) view.getControl(row[0])).selectRows(Integer.parseInt(row[1]));
                }
                return view;
            case "addrow":
                view.getModel().setEntryCurrentRowIndex(arg, view.getModel().createNewEntryRow(arg));
                return view;
            case "filter":
                String[] filter = arg.split("=", 2);
                String[] picked = filter[1].split(",");
                view.filterBy(filter[0], picked.length > 1 ? java.util.Arrays.stream(picked).map(Example::value)
                    .collect(java.util.stream.Collectors.toList()) : value(filter[1]));
                return view;
            case "pick":
                String[] pick = arg.split(":", 2);
                ((BillList) view.getControl(pick[0])).select(value(pick[1]));
                return view;
            case "op":
                view.invokeOperation(arg);
                return view;
            case "confirm":
                view.answerConfirm(MessageBoxResult.valueOf(arg));
                return view;
            case "select":
                view.select(java.util.Arrays.stream(arg.split(",")).map(Example::value).toArray());
                return view;
            case "link":
                String[] cell = arg.split(":", 3);
                if (view.getControl(cell[0]) instanceof BillList) {
                    ((BillList) view.getControl(cell[0])).hyperLinkClick(cell[1]);
                } else {
                    view.hyperLinkClick(cell[0], cell[1], Integer.parseInt(cell[2]));
                }
                return view;
            case "cell":
                String[] clicked = arg.split(":", 3);
                ((kd.bos.form.control.EntryGrid) view.getControl(clicked[0])).cellClick(Integer.parseInt(clicked[2]), clicked[1]);
                return view;
            case "f7":
                StandInView lookup = view.f7(arg);
                if (lookup == null) {
                    System.out.println("lookup of " + arg + " cancelled");
                }
                return lookup == null ? view : lookup;
            case "child":
                return view.lastShown();
            case "close":
                StandInView parent = (StandInView) view.getParentView();
                Object data = JSON.parse(arg);
                if (data instanceof Map) {
                    ((Map<String, Object>) data).replaceAll((k, v) -> v instanceof String ? plain((String) v) : v);
                }
                view.returnDataToParent(data);
                view.close();
                return parent;
            case "show":
                print(view);
                return view;
            case "print":
                runPrint(arg);
                return view;
            case "task":
                runTask(arg);
                return view;
            case "open":
                view.showForm(parameter(arg));
                return view.lastShown();
            case "tips":
                ((kd.bos.form.field.FieldEdit) view.getControl(arg)).showTips();
                return view;
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
    }

    /** The show parameter of FORM[:PK][?KEY=VALUE&...]: a list, or another form (on the record PK), with its custom parameters. */
    private static FormShowParameter parameter(String spec) {
        String[] parts = spec.split("\\?", 2);
        String[] form = parts[0].split(":", 2);
        Map<String, Object> meta = FormMeta.form(form[0]);
        FormShowParameter parameter = new FormShowParameter();
        if ("list".equals(meta.get("kind"))) {
            parameter = new ListShowParameter();
            ((ListShowParameter) parameter).setBillFormId(String.valueOf(meta.get("bill")));
        } else if (form.length > 1 || "bill".equals(meta.get("kind")) || "basedata".equals(meta.get("kind"))) {
            parameter = new BillShowParameter();
            ((BillShowParameter) parameter).setPkId(form.length > 1 ? Long.valueOf(form[1]) : null);
            parameter.setStatus(form.length > 1 ? OperationStatus.EDIT : OperationStatus.ADDNEW);
            ((BillShowParameter) parameter).setBillStatus(form.length > 1 ? BillOperationStatus.EDIT : BillOperationStatus.ADDNEW);
        }
        parameter.setFormId(form[0]);
        for (String param : parts.length > 1 ? parts[1].split("&") : new String[0]) {
            String[] pair = param.split("=", 2);
            parameter.setCustomParam(pair[0].replace(":int", ""), pair[0].endsWith(":int") ? Integer.valueOf(pair[1]) : plain(pair[1]));
        }
        return parameter;
    }

    private static void runPrint(String spec) {
        String[] parts = spec.split(":", 3);
        Map<String, Object> extParam = new java.util.HashMap<>();
        if (parts.length > 2) {
            JSON.parseObject(parts[2]).forEach((key, value) -> extParam.put(key, value instanceof String ? plain((String) value) : value));
        }
        for (DataRowSet row : BosPrintServiceHelper.run(parts[0], parts[1], extParam)) {
            row.getFields().forEach((key, field) -> System.out.println("print " + key + ": " + field.getValue()));
        }
    }

    private static void runTask(String className) {
        try {
            ((AbstractTask) Class.forName(className).getDeclaredConstructor().newInstance())
                .execute(RequestContext.get(), new java.util.HashMap<>());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot run task " + className, e);
        }
    }

    /** A field set as text, by its type in forms.json. */
    private static Object fieldValue(StandInView view, String field, String text) {
        Object type = typeOf(FormMeta.fieldsOf(view.getEntityId()), field);
        if (type == null || type.toString().startsWith(":")) {
            return value(text);
        }
        if (type.toString().startsWith("*")) {
            return java.util.Arrays.stream(text.split(",")).map(Long::valueOf).toArray();
        }
        return type.toString().isEmpty() ? plain(text) : Long.valueOf(text);
    }

    /** The type of a field of the entity or of one of its entries, or null when undeclared. */
    private static Object typeOf(Map<?, ?> fields, String field) {
        Object type = fields == null ? null : fields.get(field);
        if (type != null && !(type instanceof Map)) {
            return type;
        }
        for (Object entry : fields == null ? java.util.List.of() : fields.values()) {
            Object found = entry instanceof Map ? typeOf((Map<?, ?>) entry, field) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A plain text: yyyy-MM-dd is a date, true/false a Boolean, any other the text itself. */
    private static Object plain(String text) {
        if (text.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return new java.util.Date(java.sql.Date.valueOf(text).getTime());
        }
        return "true".equals(text) || "false".equals(text) ? Boolean.valueOf(text) : text;
    }

    private static Object value(String text) {
        if (text.matches("-?\\d+")) {
            return Long.valueOf(text);
        }
        return "true".equals(text) || "false".equals(text) ? Boolean.valueOf(text) : text;
    }

    private static void print(StandInView view) {
        System.out.println("form: " + view.getFormId() + (view.isOpened() ? "" : " (not opened)")
            + (view.isClosed() ? " (closed)" : "") + ", caption: " + view.caption() + ", status: " + view.getStatus());
        if (view.getModel() != null) {
            System.out.println("data: " + values(view.getModel().getDataEntity()));
            System.out.println("dirty: " + view.getModel().getDataChanged());
        }
        view.columns().forEach(c -> System.out.println("column: " + c.getListFieldKey() + (c.isFixed() ? " (fixed)" : "")));
        view.filterValues().forEach((f, v) -> System.out.println("filter: " + f + "=" + v));
        for (int i = 0; i < view.listRows().size(); i++) {
            StringBuilder cells = new StringBuilder(view.columns().isEmpty() ? "" : " shows");
            for (kd.bos.list.IListColumn column : view.columns()) {
                cells.append(' ').append(column.getListFieldKey()).append('=').append(view.cell(i, column.getListFieldKey())).append(';');
            }
            System.out.println("row: " + values(view.listRows().get(i)) + cells);
        }
        Object lists = FormMeta.form(view.getFormId()).get("lists");
        for (Object key : lists instanceof Map ? ((Map<?, ?>) lists).keySet() : java.util.Set.of()) {
            BillList list = view.getControl(key.toString());
            list.rows().forEach(r -> System.out.println("list " + key + " row: " + values(r)));
            System.out.println("list " + key + " selected: " + (list.getCurrentSelectedRowInfo() == null ? null
                : list.getCurrentSelectedRowInfo().getPrimaryKeyValue()));
        }
        System.out.println("page cache: " + view.getPageCache().getAll());
        view.messages().forEach(m -> System.out.println(m));
        for (StandInView child : view.shownForms()) {
            System.out.println("shown: " + child.getFormId() + " " + child.getFormShowParameter().getCustomParams()
                + (child.isClosed() ? " (closed, returned " + child.getReturnData() + ")" : ""));
        }
        view.actions().forEach(a -> System.out.println("action: " + a));
        System.out.println("returned to parent: " + view.getReturnData());
        printStates(view);
    }

    private static void printStates(StandInView view) {
        StringBuilder text = new StringBuilder("controls:");
        for (String key : new java.util.TreeSet<>(keys(view))) {
            Control control = view.getControl(key);
            text.append(' ').append(key).append(control.state()).append(view.visible(key) == null ? "" : " visible=" + view.visible(key))
                .append(view.enabled(key) == null ? "" : " enabled=" + view.enabled(key)).append(';');
        }
        System.out.println(text);
    }

    private static java.util.Set<String> keys(StandInView view) {
        java.util.Set<String> keys = new java.util.HashSet<>(view.visibleKeys());
        keys.addAll(view.enabledKeys());
        Object controls = FormMeta.form(view.getFormId()).get("controls");
        if (controls instanceof Map) {
            ((Map<?, ?>) controls).keySet().forEach(k -> keys.add(k.toString()));
        }
        return keys;
    }

    private static String values(DynamicObject obj) {
        StringBuilder text = new StringBuilder("{");
        obj.values().forEach((k, v) -> text.append(k).append('=')
            .append(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v).append(", "));
        return text.append('}').toString().replace(", }", "}");
    }
}
