/*
 * The example: does the host's part for one run. It loads a JSON seed file into the store, sets
 * the current user, opens a form by id (a bill or base data record as formId:pk, a new one as
 * formId, a list by its list form id), does what a user does as the arguments say, and prints what
 * the page shows and what changed in the store.
 *
 * Usage: Example SEED.json USERID FORM[:PK] [ACTION...]
 *   click:KEY               click a control
 *   item:TOOLBAR:ITEM       pick a toolbar item
 *   set:FIELD=VALUE         set a field (a number is taken as a number: an id for a reference)
 *   op:KEY                  run an operation
 *   confirm:Yes|No          answer the last confirm box
 *   select:PK,PK            select list rows
 *   link:GRID:FIELD:ROW     click the hyperlink cell of a grid's field in a row
 *   child                   act on the last form shown from here on
 *   close:JSON              close the current child form returning JSON data, and go back to its parent
 *   show                    print the current page now
 *   open:FORM:PK            open a bill from the current page (as from its list) and act on it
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

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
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
        String[] form = args[2].split(":", 2);
        StandInView view = "list".equals(FormMeta.form(form[0]).get("kind")) || form.length == 1
            ? StandInView.openForm(form[0]) : StandInView.openBill(form[0], Long.parseLong(form[1]));
        for (int i = 3; i < args.length; i++) {
            view = act(view, args[i]);
        }
        print(view);
        System.out.println("store changes: " + Store.get().changes());
    }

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
                view.getModel().setValue(field[0], value(field[1]));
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
                view.hyperLinkClick(cell[0], cell[1], Integer.parseInt(cell[2]));
                return view;
            case "child":
                return view.lastShown();
            case "close":
                StandInView parent = (StandInView) view.getParentView();
                view.returnDataToParent(JSON.parse(arg));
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
                String[] bill = arg.split(":", 2);
                kd.bos.bill.BillShowParameter parameter = new kd.bos.bill.BillShowParameter();
                parameter.setFormId(bill[0]);
                parameter.setPkId(Long.valueOf(bill[1]));
                parameter.setStatus(kd.bos.bill.OperationStatus.EDIT);
                view.showForm(parameter);
                return view.lastShown();
            case "tips":
                ((kd.bos.form.field.FieldEdit) view.getControl(arg)).showTips();
                return view;
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
    }

    private static void runPrint(String spec) {
        String[] parts = spec.split(":", 3);
        Map<String, Object> extParam = new java.util.HashMap<>();
        if (parts.length > 2) {
            JSON.parseObject(parts[2]).forEach((key, value) -> extParam.put(key, value instanceof String
                && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}") ? new java.util.Date(java.sql.Date.valueOf((String) value).getTime()) : value));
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

    private static Object value(String text) {
        if (text.matches("-?\\d+")) {
            return Long.valueOf(text);
        }
        return "true".equals(text) || "false".equals(text) ? (Object) Boolean.valueOf(text) : text;
    }

    private static void print(StandInView view) {
        System.out.println("form: " + view.getFormId() + (view.isOpened() ? "" : " (not opened)")
            + (view.isClosed() ? " (closed)" : "") + ", caption: " + view.caption() + ", status: " + view.getStatus());
        if (view.getModel() != null) {
            System.out.println("data: " + values(view.getModel().getDataEntity()));
            System.out.println("dirty: " + view.getModel().getDataChanged());
        }
        view.columns().forEach(c -> System.out.println("column: " + c.getListFieldKey() + (c.isFixed() ? " (fixed)" : "")));
        view.listRows().forEach(r -> System.out.println("row: " + values(r)));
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
