/*
 * Part of the host stand-in: an open form. It opens a form as the host does (model and view, the
 * plug-ins registered in forms.json, their events in the host's order), fires clicks, item clicks,
 * operations, confirm answers, close callbacks and a list's filter panel events to them, shows
 * child forms (a list's "new" opens its bill), and keeps what the page shows (values, visible,
 * enabled, status, caption, messages, shown forms, page cache, list rows, filter columns with their
 * values, and selection) for a reader: the example and the tests. A list's filter panel values
 * reach setFilter as query filters.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;

public class StandInView implements IListView {

    private static final AtomicLong PAGES = new AtomicLong();
    private static final Map<String, StandInView> OPEN = new HashMap<>();
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.container.",
        "kd.bos.form.field.", "kd.bos.list.", "kd.bos.form.chart.", "kd.bos.form.cardentry.",
        "kd.bos.form.control.embedform.", "kd.bos.ext.form.control."};

    private final FormShowParameter parameter;
    private final StandInView parent;
    private final Map<String, Object> meta;
    private final List<Object> plugins = new ArrayList<>();
    private final List<Object> modelListeners = new ArrayList<>();
    private StandInModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<StandInView> shown = new ArrayList<>();
    private final Map<String, String> cache = new LinkedHashMap<>();
    private final List<Object[]> confirms = new ArrayList<>();
    private final List<String> actions = new ArrayList<>();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private List<DynamicObject> listRows = new ArrayList<>();
    private final List<Map<String, Object>> cells = new ArrayList<>();
    private final List<IListColumn> columns = new ArrayList<>();
    private OperationStatus status;
    private Object returnData;
    private boolean opened;
    private boolean closed;
    private int refreshes;
    private final List<FilterColumn> filters = new ArrayList<>();
    private final Map<String, Object> filterValues = new LinkedHashMap<>();

    protected StandInView(FormShowParameter parameter, StandInView parent) {
        this.parameter = parameter;
        this.parent = parent;
        this.meta = !FormMeta.hasForm(parameter.getFormId()) && parameter instanceof ListShowParameter
            ? FormMeta.listOf(((ListShowParameter) parameter).getBillFormId()) : FormMeta.form(parameter.getFormId());
        if (parameter.getPageId() == null) {
            parameter.setPageId("page" + PAGES.incrementAndGet());
        }
        // custom parameters come as the host delivers them through JSON: arrays, lists and maps
        // as fastjson's JSONArray and JSONObject
        parameter.getCustomParams().replaceAll((key, value) -> value instanceof Object[]
            || value instanceof java.util.Collection || value instanceof Map ? com.alibaba.fastjson.JSON.toJSON(value) : value);
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
        }
        this.status = parameter.getStatus();
    }

    /** Opens a form as the host does and returns its view; see isOpened() for a refused opening. */
    public static StandInView open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    /** Opens a bill (or base data) form on the row pk, or a new one when pk is null. */
    public static StandInView openBill(String formId, Object pk) {
        kd.bos.bill.BillShowParameter parameter = new kd.bos.bill.BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        parameter.setBillStatus(pk == null ? kd.bos.bill.BillOperationStatus.ADDNEW : kd.bos.bill.BillOperationStatus.EDIT);
        return open(parameter);
    }

    /** Opens the list of a bill form. */
    public static StandInView openList(String listFormId, String billFormId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(listFormId);
        parameter.setBillFormId(billFormId);
        return open(parameter);
    }

    /** Opens any form by id: a list when forms.json says so, else a new record of it. */
    public static StandInView openForm(String formId) {
        if ("list".equals(FormMeta.form(formId).get("kind"))) {
            return openList(formId, String.valueOf(FormMeta.form(formId).get("bill")));
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return open(parameter);
    }

    @SuppressWarnings("unchecked")
    private static StandInView open(FormShowParameter parameter, StandInView parent) {
        StandInView view = parameter instanceof ListShowParameter ? new kd.bos.mvc.list.ListView(parameter, parent)
            : new StandInView(parameter, parent);
        synchronized (OPEN) {
            OPEN.put(view.getPageId(), view);
        }
        Object classes = view.meta.get("plugins");
        if (classes instanceof List) {
            for (Object name : (List<Object>) classes) {
                try {
                    Object plugin = Class.forName(name.toString()).getDeclaredConstructor().newInstance();
                    if (plugin instanceof IFormPlugin) {
                        ((IFormPlugin) plugin).setView(view);
                    }
                    view.plugins.add(plugin);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot load plug-in " + name, e);
                }
            }
        }
        view.start();
        return view;
    }

    private void start() {
        model = new StandInModel(this, entity());
        fire(p -> p.initialize());
        fire(p -> p.registerListener(new EventObject(this)));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        fire(p -> {
            if (!pre.isCancel()) {
                p.preOpenForm(pre);
            }
        });
        if (pre.isCancel()) {
            messages.add("error: " + pre.getCancelMessage());
            return;
        }
        status = parameter.getStatus();
        opened = true;
        if (parameter instanceof ListShowParameter) {
            FilterContainerInitArgs filterArgs = new FilterContainerInitArgs(this, filterColumns("fastfilter"),
                filterColumns("commonfilter"));
            fire(p -> {
                if (p instanceof IListPlugin) {
                    ((IListPlugin) p).filterContainerInit(filterArgs);
                }
            });
            filters.addAll(filterArgs.getFastFilterColumns());
            filters.addAll(filterArgs.getCommonFilterColumns());
            filters.forEach(f -> filterValues.put(f.getFieldName(), f.getDefaultValue()));
            columns.clear();
            Object cols = meta.get("columns");
            if (cols instanceof List) {
                ((List<?>) cols).forEach(c -> columns.add(new ListColumn(c.toString())));
            }
            fire(p -> {
                if (p instanceof IListPlugin) {
                    ((IListPlugin) p).beforeCreateListColumns(new BeforeCreateListColumnsArgs(this, columns));
                }
            });
            loadList();
            fire(p -> p.beforeBindData(new EventObject(this)));
            return;
        }
        fire(p -> p.loadCustomControlMetas(new LoadCustomControlMetasArgs(parameter)));
        status = parameter.getStatus();
        Object pk = parameter instanceof BaseShowParameter ? ((BaseShowParameter) parameter).getPkId() : null;
        if (pk != null && DynamicObject.longOf(pk) != 0L) {
            model.load(pk);
            fire(p -> p.afterLoadData(new EventObject(this)));
        } else {
            model.createNewData();
            Object defaults = meta.get("defaults");
            if (defaults instanceof Map) {
                ((Map<?, ?>) defaults).forEach((k, v) -> model.getDataEntity().set(k.toString(), v));
            }
            fire(p -> p.afterCreateNewData(new EventObject(this)));
            model.setDataChanged(false);
        }
        fire(p -> p.beforeBindData(new EventObject(this)));
        bindBasedata();
        fire(p -> p.afterBindData(new EventObject(this)));
    }

    /** Binds the base data fields that hold a value: each fires afterBindingData to its listeners. */
    private void bindBasedata() {
        for (Control control : new ArrayList<>(controls.values())) {
            if (control instanceof kd.bos.form.field.BasedataEdit && model.getDataEntity().get(control.getKey()) != null) {
                kd.bos.form.field.events.AfterBindingDataEvent event = new kd.bos.form.field.events.AfterBindingDataEvent(control);
                control.listeners(kd.bos.form.field.events.BasedataEditListener.class).forEach(l -> l.afterBindingData(event));
                if (event.getDisplayProp() != null) {
                    control.state().put("display", event.getDisplayProp());
                }
            }
        }
    }

    private String entity() {
        if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null) {
            return FormMeta.entityOf(((ListShowParameter) parameter).getBillFormId());
        }
        return FormMeta.entityOf(parameter.getFormId());
    }

    /** Runs setFilter, with the show parameter's and the filter panel's filters, and reads the list's rows from the store. */
    private void loadList() {
        List<QFilter> filters = new ArrayList<>(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        filters.addAll(panelFilters());
        SetFilterEvent event = new SetFilterEvent(this, filters);
        event.setOrderBy(((ListShowParameter) parameter).getListFilterParameter().getOrderBy());
        fire(p -> {
            if (p instanceof IListPlugin) {
                ((IListPlugin) p).setFilter(event);
            }
        });
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        fire(p -> {
            if (p instanceof IListPlugin) {
                ((IListPlugin) p).beforeCreateListDataProvider(providerArgs);
            }
        });
        ListDataProvider provider = providerArgs.getListDataProvider() == null ? new ListDataProvider()
            : providerArgs.getListDataProvider();
        provider.setListContext(entity(), permitted(event.getQFilters()), event.getOrderBy());
        listRows = new ArrayList<>(provider.getData(0, Integer.MAX_VALUE));
        cells.clear();
        for (DynamicObject row : listRows) {
            Map<String, Object> shownRow = new LinkedHashMap<>();
            for (IListColumn column : columns) {
                PackageDataEvent cell = new PackageDataEvent(new ColumnDesc(column.getListFieldKey()), row,
                    row.get(column.getListFieldKey()));
                fire(p -> {
                    if (p instanceof IListPlugin) {
                        ((IListPlugin) p).packageData(cell);
                    }
                });
                shownRow.put(column.getListFieldKey(), cell.getFormatValue());
            }
            cells.add(shownRow);
        }
    }

    /**
     * The list's filters and, as the host adds, the user's data permission: where the entity has an
     * org, only the orgs in which the user may view (47150e89000000ac) the list's bill form. A
     * lookup keeps to its field's filters.
     */
    private List<QFilter> permitted(List<QFilter> filters) {
        Map<String, Object> fields = FormMeta.fieldsOf(entity());
        if (fields == null || !fields.containsKey("org") || ((ListShowParameter) parameter).isLookUp()) {
            return filters;
        }
        kd.bos.permission.api.HasPermOrgResult orgs = kd.bos.servicehelper.permission.PermissionServiceHelper.getAllPermOrgs(
            kd.bos.context.RequestContext.get().getCurrUserId(), "15", null, getBillFormId(), "47150e89000000ac");
        List<QFilter> all = new ArrayList<>(filters);
        if (!orgs.hasAllOrgPerm()) {
            all.add(new QFilter("org", "in", orgs.getHasPermOrgs()));
        }
        return all;
    }

    /**
     * The filter panel's values as the host's query filters: a quick filter's text matches where the
     * field contains it, a common filter's status by its value and a reference ("org.name") by its
     * id ("org.id"); several values as in. A column without a value adds none.
     */
    private List<QFilter> panelFilters() {
        List<QFilter> panel = new ArrayList<>();
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(entity());
        Object fast = meta.get("fastfilter");
        filterValues.forEach((field, values) -> {
            if (values == null || "".equals(values) || values instanceof java.util.Collection && ((java.util.Collection<?>) values).isEmpty()) {
                return;
            }
            if (fast instanceof List && ((List<?>) fast).contains(field)) {
                panel.add(new QFilter(field, "like", "%" + values + "%"));
                return;
            }
            String head = field.split("\\.")[0];
            String property = type.refOf(head) != null ? head + ".id" : field;
            panel.add(new QFilter(property, values instanceof java.util.Collection ? "in" : "=", values));
        });
        return panel;
    }

    /** What the list shows in a cell: the row's value of the column, as packageData left it. */
    public Object cell(int row, String column) {
        return cells.get(row).get(column);
    }

    /** Clicks the hyperlink cell of a grid's field in a row. */
    public void hyperLinkClick(String gridKey, String fieldName, int row) {
        ((kd.bos.form.control.EntryGrid) getControl(gridKey)).hyperLinkClick(fieldName, row);
    }

    /** The filter columns that forms.json names for the list under the key. */
    private List<FilterColumn> filterColumns(String key) {
        List<FilterColumn> columns = new ArrayList<>();
        Object names = meta.get(key);
        if (names instanceof List) {
            ((List<?>) names).forEach(n -> columns.add(new FilterColumn(n.toString())));
        }
        return columns;
    }

    /** Opens a new bill of the list's bill form, as the list's "new" does. */
    private void showNewBill() {
        kd.bos.bill.BillShowParameter bill = new kd.bos.bill.BillShowParameter();
        bill.setFormId(getBillFormId());
        bill.setStatus(OperationStatus.ADDNEW);
        bill.setBillStatus(kd.bos.bill.BillOperationStatus.ADDNEW);
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, bill);
        fire(p -> {
            if (p instanceof IListPlugin) {
                ((IListPlugin) p).beforeShowBill(event);
            }
        });
        showForm(bill);
    }

    private void fire(Consumer<IFormPlugin> event) {
        for (Object plugin : new ArrayList<>(plugins)) {
            if (plugin instanceof IFormPlugin) {
                event.accept((IFormPlugin) plugin);
            }
        }
    }

    void firePropertyChanged(PropertyChangedArgs args) {
        fire(p -> p.propertyChanged(args));
        for (Object listener : modelListeners) {
            if (listener instanceof IFormPlugin && !plugins.contains(listener)) {
                ((IFormPlugin) listener).propertyChanged(args);
            }
        }
    }

    void fireAfterAddRow(kd.bos.entity.datamodel.events.AfterAddRowEventArgs args) {
        fire(p -> p.afterAddRow(args));
    }

    /** Fires beforeDeleteRow to the plug-ins; true when one cancels the delete. */
    boolean fireBeforeDeleteRow(String entryKey, int[] rows) {
        kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs args =
            new kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs(this, entryKey, rows);
        fire(p -> {
            if (!args.isCancel()) {
                p.beforeDeleteRow(args);
            }
        });
        return args.isCancel();
    }

    void addModelListener(Object listener) {
        modelListeners.add(listener);
    }

    // ---- what the user does ----

    /** Clicks a control: the click listeners registered on it hear it. */
    public void click(String key) {
        getControl(key).click();
    }

    /** Picks an item of a toolbar. */
    public void itemClick(String toolbarKey, String itemKey) {
        getControl(toolbarKey).itemClick(itemKey, itemKey);
    }

    /**
     * Opens the lookup of a reference field as the host does: the field's before-F7 listeners add
     * filters (or cancel), then the lookup list of the referenced entity is shown with them.
     */
    public StandInView f7(String fieldKey) {
        return f7(fieldKey, null);
    }

    /** Opens the lookup from the given source ("click" for a click on the field's button). */
    public StandInView f7(String fieldKey, String sourceMethod) {
        FormShowParameter lookup = new ListShowParameter();
        lookup.setFormId("bos_listf7");
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = model.getDataEntityType();
        ((ListShowParameter) lookup).setBillFormId(type.isMulBasedata(fieldKey)
            ? type.entryType(fieldKey).refOf("fbasedataid") : type.refOf(fieldKey));
        ((ListShowParameter) lookup).setLookUp(true);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(getControl(fieldKey),
            model.getDataEntityType().getProperty(fieldKey), -1, lookup);
        event.setSourceMethod(sourceMethod);
        getControl(fieldKey).state().put("f7Click", "click".equals(sourceMethod));
        getControl(fieldKey).listeners(BeforeF7SelectListener.class).forEach(l -> l.beforeF7Select(event));
        getControl(fieldKey).state().remove("f7Click");
        if (event.isCancel()) {
            return null;
        }
        ((ListShowParameter) lookup).getListFilterParameter().getQFilters().addAll(event.getCustomQFilters());
        showForm(lookup);
        return lastShown();
    }

    /** Opens the lookup of a filter panel field of the list; returns the event with the plug-ins' filters. */
    public kd.bos.form.field.events.BeforeFilterF7SelectEvent filterF7(String fieldName) {
        kd.bos.form.field.events.BeforeFilterF7SelectEvent event =
            new kd.bos.form.field.events.BeforeFilterF7SelectEvent(this, fieldName);
        fire(p -> {
            if (p instanceof IListPlugin) {
                ((IListPlugin) p).filterContainerBeforeF7Select(event);
            }
        });
        return event;
    }

    /** Filters by a filter panel column of the list; returns the event with the plug-ins' filters. */
    public SetFilterEvent filterColumn(String fieldName) {
        SetFilterEvent event = new SetFilterEvent(this, new ArrayList<>(), fieldName);
        fire(p -> {
            if (p instanceof IListPlugin) {
                ((IListPlugin) p).filterColumnSetFilter(event);
            }
        });
        return event;
    }

    /** Picks a value (several as a collection) in a filter panel column of the list, as a user does; the list reloads. */
    public void filterBy(String fieldName, Object value) {
        filterValues.put(fieldName, value);
        loadList();
    }

    /** Selects list rows by primary key. */
    public void select(Object... pks) {
        selected.clear();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(pk);
            listRows.stream().filter(r -> DynamicObject.longOf(r.getPkValue()) == DynamicObject.longOf(pk)).findFirst()
                .ifPresent(r -> row.setBillNo(r.getString("billno")));
            selected.add(row);
        }
    }

    /** Fires a custom control's event (name and JSON arguments) to the plug-ins. */
    public void customEvent(String key, String eventName, String eventArgs) {
        kd.bos.form.events.CustomEventArgs event = new kd.bos.form.events.CustomEventArgs(getControl(key), key,
            eventName, eventArgs);
        fire(p -> p.customEvent(event));
    }

    /** Answers the last confirm box shown. */
    public void answerConfirm(MessageBoxResult result) {
        Object[] confirm = confirms.remove(confirms.size() - 1);
        ConfirmCallBackListener listener = (ConfirmCallBackListener) confirm[1];
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        Object target = listener.getPlugin();
        if (target instanceof IFormPlugin) {
            ((IFormPlugin) target).confirmCallBack(event);
        } else {
            fire(p -> p.confirmCallBack(event));
        }
    }

    /** Closes the last shown child form, returning the data to this view. */
    public void closeChild(Object data) {
        StandInView child = shown.get(shown.size() - 1);
        if (data != null) {
            child.returnDataToParent(data);
        }
        child.close();
    }

    // ---- what the page shows ----

    public boolean isOpened() {
        return opened;
    }

    public boolean isClosed() {
        return closed;
    }

    public Boolean visible(String key) {
        return visible.get(key);
    }

    public java.util.Set<String> visibleKeys() {
        return visible.keySet();
    }

    public java.util.Set<String> enabledKeys() {
        return enabled.keySet();
    }

    public Boolean enabled(String key) {
        return enabled.get(key);
    }

    public List<String> messages() {
        return messages;
    }

    public List<StandInView> shownForms() {
        return shown;
    }

    public StandInView lastShown() {
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    public List<Object[]> confirms() {
        return confirms;
    }

    public List<String> actions() {
        return actions;
    }

    public List<DynamicObject> listRows() {
        return listRows;
    }

    public List<FilterColumn> filterColumns() {
        return filters;
    }

    /** The value each filter panel column holds: its default, or what a user picked. */
    public Map<String, Object> filterValues() {
        return filterValues;
    }

    public List<IListColumn> columns() {
        return columns;
    }

    public int refreshes() {
        return refreshes;
    }

    public List<Object> plugins() {
        return plugins;
    }

    public String caption() {
        return parameter.getCaption();
    }

    // ---- IFormView ----

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return entity();
    }

    @Override
    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        synchronized (OPEN) {
            return OPEN.get(pageId);
        }
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) parameter;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }

            @Override
            public void put(Map<String, String> values) {
                cache.putAll(values);
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }

            @Override
            public Map<String, String> getAll() {
                return cache;
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            fire(p -> p.onGetControl(args));
            control = args.getControl() != null ? args.getControl() : runtimeItem(controls.values(), key);
        }
        if (control == null) {
            Object controlTypes = meta.get("controls");
            Object type = controlTypes instanceof Map ? ((Map<?, ?>) controlTypes).get(key) : null;
            control = type == null ? new Control() : newControl(type.toString());
        }
        control.setKey(key);
        control.setView(this);
        controls.put(key, control);
        return (T) control;
    }

    /** A control built at run time and added to a container's items, found by key. */
    private static Control runtimeItem(java.util.Collection<Control> parents, String key) {
        for (Control parent : parents) {
            if (parent instanceof Container) {
                for (Control item : ((Container) parent).getItems()) {
                    if (key.equals(item.getKey())) {
                        return item;
                    }
                }
                Control found = runtimeItem(((Container) parent).getItems(), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Control newControl(String type) {
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // try the next package
            }
        }
        throw new IllegalStateException("unknown control type " + type);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            this.enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            this.enabled.put(key + "#" + row, enable);
        }
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @Override
    public OperationStatus getStatus() {
        return status;
    }

    /**
     * This only records "updateView" in actions() and sends nothing anywhere, unlike the real
     * view, which pushes the model's current values to the client page so it redraws; the keyed
     * and row overloads below likewise only record their key and row.
     */
    @Override
    public void updateView() {
        actions.add("updateView");
    }

    @Override
    public void updateView(String key) {
        actions.add("updateView " + key);
    }

    @Override
    public void updateView(String key, int row) {
        actions.add("updateView " + key + " " + row);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> controlMeta) {
        getControl(key).state().putAll(controlMeta);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String type = "refresh".equals(operateKey) ? "refresh" : Operations.typeOf(parameter.getFormId(), operateKey);
        FormOperate operate = new FormOperate(operateKey, type, option, this);
        ListSelectedRowCollection rows = parameter instanceof ListShowParameter
            ? new ListSelectedRowCollection(selected) : null;
        Object needRows = meta.get("needrows");
        if (rows != null && rows.isEmpty() && needRows instanceof List && ((List<?>) needRows).contains(operateKey)) {
            // the host refuses an operation on selected rows (forms.json "needrows") when none is selected
            showTipNotification("请选择要执行的数据。");
            OperationResult refused = new OperationResult();
            refused.setSuccess(false);
            refused.setMessage("请选择要执行的数据。");
            return refused;
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, rows);
        fire(p -> {
            if (!before.isCancel()) {
                p.beforeDoOperation(before);
            }
        });
        actions.add("operation " + operateKey + (before.isCancel() ? " cancelled" : ""));
        if (before.isCancel()) {
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            result.setMessage(before.getCancelMessage());
            return result;
        }
        if ("new".equals(type) && rows != null) {
            showNewBill();
        }
        if (type.startsWith("deleteentry:") && model != null) {
            String entry = type.substring("deleteentry:".length());
            model.deleteEntryRow(entry, model.getEntryCurrentRowIndex(entry));
        }
        Object[] pks = rows != null ? rows.getPrimaryKeyValues()
            : new Object[]{model == null ? null : model.getDataEntity().getPkValue()};
        OperationResult result = Operations.execute(entity(), operateKey, type, pks,
            rows == null && model != null ? model.getDataEntity() : null, option);
        java.util.List<String> types = java.util.Arrays.asList(type.split(";"));
        if (result.isSuccess() && rows == null && model != null && types.contains("save")) {
            model.setDataChanged(false);
        }
        if ("refresh".equals(type) || rows != null && types.contains("delete")) {
            // a list shows what is left after its delete
            refresh();
        }
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result, rows)));
        return result;
    }

    @Override
    public void showForm(FormShowParameter child) {
        shown.add(open(child, this));
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        fire(p -> p.beforeClosed(new BeforeClosedEvent(this)));
        if (model != null && model.getDataChanged() && ("bill".equals(meta.get("kind")) || "basedata".equals(meta.get("kind")))) {
            // the host's data-changed check: a Yes closes without saving
            showConfirm("检测到您有更改内容，是否不保存直接退出？", MessageBoxOptions.YesNo,
                new ConfirmCallBackListener("closecheck", new IFormPlugin() {
                    @Override
                    public void setView(IFormView view) {
                        // answers for this view
                    }

                    @Override
                    public void confirmCallBack(MessageBoxClosedEvent e) {
                        if (e.getResult() == MessageBoxResult.Yes) {
                            model.setDataChanged(false);
                            close();
                        }
                    }
                }));
            return;
        }
        closed = true;
        kd.bos.form.CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent == null || callBack == null) {
            return;
        }
        ClosedCallBackEvent event = new ClosedCallBackEvent(parent, callBack.getActionId(), returnData);
        Object target = callBack.getPlugin();
        if (target == null) {
            target = parent.plugins.stream().filter(p -> p.getClass().getName().equals(callBack.getClassName()))
                .findFirst().orElse(null);
        }
        if (target instanceof IFormPlugin) {
            ((IFormPlugin) target).closedCallBack(event);
        }
    }

    @Override
    public void showMessage(String message) {
        messages.add("message: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add("success: " + message);
    }

    /**
     * The delay argument is ignored and the message is recorded as any other success notification,
     * unlike the real view, which uses the delay to set how long the notification stays on screen.
     */
    @Override
    public void showSuccessNotification(String message, Integer delay) {
        showSuccessNotification(message);
    }

    @Override
    public void showTipNotification(String message) {
        messages.add("tip: " + message);
    }

    /**
     * As with the success notification, the delay is ignored here, while the real view uses it to
     * set how long the tip stays on screen.
     */
    @Override
    public void showTipNotification(String message, Integer delay) {
        showTipNotification(message);
    }

    /**
     * The options argument is ignored: the stub records only the message and the listener, and
     * answerConfirm accepts any MessageBoxResult. The real view shows a box whose buttons follow
     * the options, so a user can give only those answers.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.add(new Object[]{message, listener});
        messages.add("confirm: " + message);
    }

    /**
     * The confirm type is dropped here, while the real view uses it to choose the box's look; the
     * message, options and listener go on as in the three-argument form.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    /**
     * Both the detail text and the confirm type are dropped in this stub, while the real view
     * shows the detail in the box beside the message.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
                            ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        messages.add((result.isSuccess() ? "success: " : "error: ") + result.getMessage());
    }

    /**
     * The title is ignored and only the result's success flag and message are recorded, while the
     * real view shows the result under that title.
     */
    @Override
    public void showOperationResult(OperationResult result, String title) {
        showOperationResult(result);
    }

    /**
     * Only the other view's page id is recorded in actions(), while the real view sends that
     * view's pending changes to the client.
     */
    @Override
    public void sendFormAction(IFormView view) {
        actions.add("sendFormAction " + view.getPageId());
    }

    /**
     * The URL is only recorded in actions() and nothing is fetched, while the real view has the
     * client's browser download the file.
     */
    @Override
    public void download(String url) {
        actions.add("download " + url);
    }

    /**
     * The URL is only recorded in actions() and nothing is opened, while the real view has the
     * client's browser open the address.
     */
    @Override
    public void openUrl(String url) {
        actions.add("openUrl " + url);
    }

    @Override
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return type.cast(getPageCache());
        }
        if (type.isInstance(getClientViewProxy())) {
            return type.cast(getClientViewProxy());
        }
        return null;
    }

    @Override
    public IClientViewProxy getClientViewProxy() {
        return new IClientViewProxy() {
            @Override
            public void invokeControlMethod(String key, String method, Object... args) {
                // The method's arguments are dropped and only the key and method name are
                // recorded, while the real proxy sends the call with its arguments to the control
                // on the client page.
                actions.add("invoke " + key + "." + method);
            }

            @Override
            public void addAction(String action, Object param) {
                // The parameter is dropped and only the action name is recorded, while the real
                // proxy sends the action and its parameter to the client.
                actions.add("action " + action);
            }

            @Override
            public void setEntryProperty(String key, String property, Object value) {
                getControl(key).state().put(property, value);
            }
        };
    }

    // ---- IListView ----

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    @Override
    public ListSelectedRowCollection getCurrentSelectedRowInfo() {
        return selected;
    }

    @Override
    public String getBillFormId() {
        return parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : null;
    }

    @Override
    public void refresh() {
        refreshes++;
        actions.add("refresh");
        if (parameter instanceof ListShowParameter) {
            loadList();
        } else if (model != null && (model.isDataLoaded() || DynamicObject.longOf(model.getDataEntity().getPkValue()) != 0L)) {
            // a bill page (a saved new one too) reloads its row from the store and binds again
            model.load(model.getDataEntity().getPkValue());
            fire(p -> p.afterLoadData(new EventObject(this)));
            fire(p -> p.beforeBindData(new EventObject(this)));
            bindBasedata();
            fire(p -> p.afterBindData(new EventObject(this)));
        }
    }

    @Override
    public void clearSelection() {
        selected.clear();
    }
}
