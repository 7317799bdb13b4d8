/*
 * Form services shared by the cadm plug-ins: the bill header, person card and appointment view
 * that the bill pages embed, the status names of the activity bills, the list data provider
 * that fills the handler column, the exam item score panel (labels, remarks and rate controls
 * built at run time from a cooperation bill's exam items), the brewing comment of a nomination's
 * candidate and the suggested termination reason of a list opened from a department message.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.RateAp;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.tdc.cadm.bussiness.domain.tenure.models.ExamItemBo;
import kd.tdc.cadm.common.enums.AppointAuditStatusEnum;
import kd.tdc.cadm.common.enums.StatusTypeEnum;
import kd.tdc.cadm.common.enums.nominate.ApplyTypeEnum;
import kd.tdc.cadm.common.enums.nominate.IssueStatusEnum;
import kd.tdc.cadm.common.enums.nominate.PublicityStatusEnum;
import kd.tdc.cadm.common.enums.nominate.ReleaseStatusEnum;
import kd.tdc.cadm.common.enums.nominate.ReviewStatusEnum;
import kd.tdc.cadm.common.enums.tenure.ExamineStatusEnum;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmployeeService;

/**
 * Stateless helpers called from form and list plug-ins. They open embedded sub-forms in container
 * panels, map stored status values of the activity bills to display names, and build the score
 * panel controls for exam items. The two nested providers rewrite list rows page by page.
 */
public class CadmFormService {

    /**
     * 单据头子页面、人员信息卡片、任免信息页面
     */
    private static final String FORM_BILL_HEAD = "cadm_headbillinfo";
    /**
     * Form ids of the person card and the read-only appointment page shown in panels of the
     * hosting bill.
     */
    private static final String FORM_PERSON_CARD = "cadm_appointbaseinfo";
    private static final String FORM_APPOINT_INFO = "cadm_nominatebill_layout";

    /**
     * 活动单据的单据头信息：单据标识 -> 单据类型名、状态列名、状态字段、处理人字段、处理时间字段、状态（名称、状态类型）
     */
    private static final Map<String, BillHead> BILL_HEADS = new HashMap<>(16);

    static {
        // Each activity bill form id maps to how its header is read: type name, status column
        // caption, status, handler and time fields, and a function from the stored status number
        // to {name, status type}. The function returns null for an unknown number.
        BILL_HEADS.put("cadm_appointaudit", new BillHead("资格审查", "审查状态", "appoauditstatus", "audithandler", "audittime",
            value -> {
                AppointAuditStatusEnum status = AppointAuditStatusEnum.getEnumByNumber(value);
                return status == null ? null : new String[]{status.getName(), status.getStatusType()};
            }));
        BILL_HEADS.put("cadm_appointissue", new BillHead("签发", "签发状态", "issuestatus", "issuehandler", "issuetime",
            value -> {
                IssueStatusEnum status = IssueStatusEnum.getEnumByNumber(value);
                return status == null ? null : new String[]{status.getName(), status.getStatusType()};
            }));
        BILL_HEADS.put("cadm_examinebill", new BillHead("考察", "考察状态", "examinestatus", "dealuser", "dealtime",
            value -> {
                ExamineStatusEnum status = ExamineStatusEnum.getEnumByNumber(value);
                return status == null ? null : new String[]{status.getName(), status.getStatusType()};
            }));
        BILL_HEADS.put("cadm_reviewbill", new BillHead("评议", "评议状态", "reviewstatus", "dealuser", "dealtime",
            value -> {
                ReviewStatusEnum status = ReviewStatusEnum.getEnumByStatus(value);
                return status == null ? null : new String[]{status.getName(), status.getStatusType()};
            }));
        // Publicity and release statuses are matched on their own codes. Their type is derived:
        // COMPLETED is completed; terminated, not triggered or deleted is invalid; anything else
        // is underway.
        BILL_HEADS.put("cadm_publicity", new BillHead("公示", "公示状态", "pubstatus", "dealuser", "dealtime",
            value -> Arrays.stream(PublicityStatusEnum.values()).filter(s -> s.getPubStatus().equals(value)).findFirst()
                .map(s -> new String[]{s.getName(), statusType(s == PublicityStatusEnum.COMPLETED,
                    s == PublicityStatusEnum.TERMINATED || s == PublicityStatusEnum.NOT_TRIGGER || s == PublicityStatusEnum.DEL)})
                .orElse(null)));
        BILL_HEADS.put("cadm_appointrelease", new BillHead("发布", "发布状态", "releasestatus", "dealuser", "dealtime",
            value -> Arrays.stream(ReleaseStatusEnum.values()).filter(s -> s.getNum().equals(value)).findFirst()
                .map(s -> new String[]{s.getName(), statusType(s == ReleaseStatusEnum.COMPLETED,
                    s == ReleaseStatusEnum.TERMINATED || s == ReleaseStatusEnum.NOT_TRIGGER || s == ReleaseStatusEnum.DEL)})
                .orElse(null)));
    }

    /**
     * Completed wins over invalid. For example, (false, true) gives INVALID's name, and (false,
     * false) gives UNDERWAY's name.
     */
    private static String statusType(boolean completed, boolean invalid) {
        return (completed ? StatusTypeEnum.COMPLETED : invalid ? StatusTypeEnum.INVALID : StatusTypeEnum.UNDERWAY).name();
    }

    /**
     * 设置字段不计入数据变更：页面关闭前的数据变更检查不再把这些字段算作用户修改
     */
    public void setPropertyNotDataChanged(IDataModel model, String... keys) {
        // Each listed field of the header entity is marked as not changed by the user, so setting
        // it by code does not trigger a prompt about unsaved changes.
        for (String key : keys) {
            model.getDataEntity().getDataEntityState().setBizChanged(key, false);
        }
    }

    /**
     * 设置分录某行的字段不计入数据变更
     */
    public void setEntryPropertyNotDataChangedByRow(IDataModel model, String entryName, int row, String[] keys) {
        // A row index with no row data ends the method quietly instead of failing.
        DynamicObject rowData = model.getEntryRowEntity(entryName, row);
        if (rowData == null) {
            return;
        }
        for (String key : keys) {
            rowData.getDataEntityState().setBizChanged(key, false);
        }
    }

    /**
     * 显示单据头：按当前单据取单据编号、任免类型、组织、状态、处理人和处理时间
     */
    public void showBillHead(IFormView view, String flexKey) {
        DynamicObject bill = view.getModel().getDataEntity();
        DynamicObject nominateBill = bill.getDynamicObject("nominatebill");
        // When the bill links a nomination bill, the number, appointment type, organization and
        // apply type come from that bill; otherwise they come from the bill itself.
        DynamicObject source = nominateBill == null ? bill : nominateBill;
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("billno", source.getString("billno"));
        customParams.put("appointtype", source.getString("appointtype.name"));
        customParams.put("orgname", source.getString("org.name"));
        // isfastapply is true only when the apply type equals the fast value; a null apply type
        // gives false.
        customParams.put("isfastapply", ApplyTypeEnum.FAST.getVal().equals(source.getString("applytype")));
        // The head is looked up by the view's entity id. A form not in the map gets only the four
        // common values: no type, status, handler or time.
        BillHead head = BILL_HEADS.get(view.getEntityId());
        if (head != null) {
            // The resource key is built from the status field, for example
            // "CadmFormService_appoauditstatus", so each bill type has its own translation entry.
            customParams.put("billtypename", ResManager.loadKDString(head.typeName, "CadmFormService_" + head.statusField,
                "tdc-cadm-business"));
            // An unknown status number leaves statusname and statustype unset instead of putting
            // nulls.
            String[] status = head.status.apply(bill.getString(head.statusField));
            if (status != null) {
                customParams.put("statusname", status[0]);
                customParams.put("statustype", status[1]);
            }
            DynamicObject handler = bill.getDynamicObject(head.handlerField);
            if (handler != null) {
                customParams.put("handlername", handler.getString("name"));
                customParams.put("handlernumber", handler.getString("number"));
            }
            // handletime is put even when null. The overload below formats it only when it is a
            // Date.
            customParams.put("handletime", bill.getDate(head.timeField));
        }
        showBillHead(view, flexKey, customParams);
    }

    /**
     * 显示单据头：按调用方给出的参数；处理时间以 yyyy-MM-dd HH:mm:ss 文本传给子页面
     */
    public void showBillHead(IFormView view, String flexKey, Map<String, Object> customParams) {
        // The caller's map is copied, so replacing the Date with text does not change it.
        Map<String, Object> params = new HashMap<>(customParams);
        Object handleTime = params.get("handletime");
        if (handleTime instanceof Date) {
            // A Date becomes text in the JVM default time zone. A value already given as text is
            // passed on unchanged.
            params.put("handletime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) handleTime));
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_BILL_HEAD);
        parameter.setCustomParams(params);
        showInContainer(view, flexKey, parameter);
    }

    /**
     * 显示人员信息卡片：当前单据的人员
     */
    public void showPersonInfoCard(IFormView view, String flexKey) {
        DynamicObject bill = view.getModel().getDataEntity();
        // 协作单据（评议协作）的人员字段为 entryemp
        DynamicObject employee = bill.getDynamicObject(bill.containsProperty("employee") ? "employee" : "entryemp");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_PERSON_CARD);
        // The sub-form gets the employee primary key as text, or null when the bill has no person.
        parameter.setCustomParam("employee", employee == null ? null : String.valueOf(employee.getPkValue()));
        // The card checks rights against the same app as the hosting form.
        parameter.setCheckRightAppId(view.getFormShowParameter().getCheckRightAppId());
        showInContainer(view, flexKey, parameter);
    }

    /**
     * 显示任免信息（只读的任免单）
     */
    public void showAppointInfoFlex(IFormView view, String flexKey) {
        // A null list means no panel of the appointment page is hidden.
        showAppointInfoFlex(view, flexKey, null);
    }

    /**
     * 显示任免信息，并隐藏其中列出的面板
     */
    public void showAppointInfoFlex(IFormView view, String flexKey, List<String> hideFlexList) {
        DynamicObject bill = view.getModel().getDataEntity();
        DynamicObject nominateBill = bill.getDynamicObject("nominatebill");
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(FORM_APPOINT_INFO);
        // Without a linked nomination bill the page opens with a null primary key.
        parameter.setPkId(nominateBill == null ? null : nominateBill.getPkValue());
        parameter.setStatus(OperationStatus.VIEW);
        showInContainer(view, flexKey, parameter);
        // The opened view is found by the page id set on the parameter. Hiding panels then needs
        // sendFormAction so the change reaches the child page already shown.
        IFormView appointView = view.getView(parameter.getPageId());
        if (appointView != null && hideFlexList != null && !hideFlexList.isEmpty()) {
            appointView.setVisible(Boolean.FALSE, hideFlexList.toArray(new String[0]));
            view.sendFormAction(appointView);
        }
    }

    /**
     * Opens the form inside the hosting form's container with the given key instead of as a new
     * window.
     */
    private static void showInContainer(IFormView view, String flexKey, FormShowParameter parameter) {
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(flexKey);
        view.showForm(parameter);
    }

    /**
     * 活动单据的状态列名
     */
    public String getActBillStatusDesc(String formId) {
        BillHead head = BILL_HEADS.get(formId);
        // Known forms use a resource key of "CadmFormService_1" plus the status field, for example
        // "CadmFormService_1reviewstatus". Unknown forms get a generic bill status caption.
        return head == null ? ResManager.loadKDString("单据状态", "CadmFormService_0", "tdc-cadm-business")
            : ResManager.loadKDString(head.statusDesc, "CadmFormService_1" + head.statusField, "tdc-cadm-business");
    }

    /**
     * 活动单据的状态名称
     */
    public String getStatusName(DynamicObject actBill) {
        // The bill's entity type name picks the mapping, so an entity outside the map, or an
        // unknown status, gives null.
        BillHead head = BILL_HEADS.get(actBill.getDynamicObjectType().getName());
        String[] status = head == null ? null : head.status.apply(actBill.getString(head.statusField));
        return status == null ? null : status[0];
    }

    /**
     * Shows a list cell of a user field (a user, or several as multi-basedata) as the users'
     * numbers, comma separated.
     */
    public void billListShowHandler(PackageDataEvent e, String userField) {
        // A multi-value cell shows the numbers of the fbasedataid users joined by commas. A single
        // user shows its number. Any other value leaves the cell's format as it is.
        Object users = e.getRowData().get(userField);
        if (users instanceof DynamicObjectCollection) {
            e.setFormatValue(((DynamicObjectCollection) users).stream()
                .map(user -> user.getString("fbasedataid.number")).collect(Collectors.joining(",")));
        } else if (users instanceof DynamicObject) {
            e.setFormatValue(((DynamicObject) users).getString("number"));
        }
    }

    /**
     * Shows the outcome of a batch operation: the title and one line per failed bill.
     */
    public void showBosDefaultOperationResult(String title, List<String> errorMsgList, IFormView view) {
        OperationResult result = new OperationResult();
        // The result counts as successful only when the error list is empty. Each message becomes
        // an error line not tied to a bill key.
        result.setSuccess(errorMsgList.isEmpty());
        result.setMessage(title);
        errorMsgList.forEach(message -> result.addError(null, message));
        view.showOperationResult(result);
    }

    /**
     * 创建流式布局面板
     *
     * @param key 面板标识
     */
    public FlexPanelAp createFlexPanelAp(String key) {
        // The panel lays its children out in one vertical column without wrapping, so each label
        // and rate control sits on its own line.
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(key);
        flexPanelAp.setDirection("column");
        flexPanelAp.setWrap(false);
        return flexPanelAp;
    }

    /**
     * 创建考察项标签，例如"1. 政治品质"
     *
     * @param index      考察项序号
     * @param examItemBo 考察项
     */
    public LabelAp createLabelAp(int index, ExamItemBo examItemBo) {
        LabelAp labelAp = new LabelAp();
        // Keys carry the exam item id so controls of different items do not clash. Index 1 with
        // the item name X gives the label "1. X".
        labelAp.setKey("labelap-" + examItemBo.getExamItemId());
        labelAp.setName(new LocaleString(index + ". " + examItemBo.getExamItemName()));
        labelAp.setFontSize(14);
        return labelAp;
    }

    /**
     * 创建考察项备注标签
     *
     * @param examItemBo 考察项
     */
    public LabelAp createRemarkLabelAp(ExamItemBo examItemBo) {
        LabelAp labelAp = new LabelAp();
        labelAp.setKey("remarklabelap-" + examItemBo.getExamItemId());
        labelAp.setName(new LocaleString(examItemBo.getItemRemark()));
        labelAp.setFontSize(12);
        labelAp.setForeColor("#999999");
        return labelAp;
    }

    /**
     * 创建考察项评分控件，标识为"rateap-{考察项ID}"
     *
     * @param examItemId 考察项ID
     * @param lock       锁定的状态，如"view,submit,audit"
     */
    public RateAp createRateAp(String examItemId, String lock) {
        RateAp rateAp = new RateAp();
        rateAp.setKey("rateap-" + examItemId);
        // Five whole stars per item: half stars are not allowed.
        rateAp.setCount(5);
        rateAp.setAllowHalf(false);
        rateAp.setLock(lock);
        return rateAp;
    }

    /**
     * 协作单的考察项分录转为考察项，按分录顺序
     *
     * @param coopBill 协作单（含分录 entryentity：examitem、itemremark、score）
     */
    public List<ExamItemBo> convertCoopBillToExamItemBos(DynamicObject coopBill) {
        // Exam items follow the entry row order. A row with no score gets zero instead of null.
        DynamicObjectCollection rows = coopBill.getDynamicObjectCollection("entryentity");
        List<ExamItemBo> examItemBos = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            DynamicObject examItem = row.getDynamicObject("examitem");
            BigDecimal score = row.get("score") == null ? BigDecimal.ZERO : row.getBigDecimal("score");
            examItemBos.add(new ExamItemBo(examItem.getString("id"), examItem.getString("name"),
                row.getString("itemremark"), score));
        }
        return examItemBos;
    }

    /**
     * 单据头的取值方式
     */
    private static final class BillHead {
        /**
         * Field names of the bill header; status is the mapping from a stored status number to
         * {name, status type}.
         */
        private final String typeName;
        private final String statusDesc;
        private final String statusField;
        private final String handlerField;
        private final String timeField;
        private final Function<String, String[]> status;

        private BillHead(String typeName, String statusDesc, String statusField, String handlerField, String timeField,
                         Function<String, String[]> status) {
            this.typeName = typeName;
            this.statusDesc = statusDesc;
            this.statusField = statusField;
            this.handlerField = handlerField;
            this.timeField = timeField;
            this.status = status;
        }
    }

    /**
     * 根据关联的酝酿单带出候选人的酝酿意见
     */
    public void setBrewBillRelatedField(IDataModel model) {
        // Nothing changes unless both the brewing bill and the employee are set.
        DynamicObject brewBill = (DynamicObject) model.getValue("brewingbill");
        DynamicObject employee = (DynamicObject) model.getValue("employee");
        if (brewBill == null || employee == null) {
            return;
        }
        // The first candidate row of the brew bill whose candidate id equals the employee's id
        // supplies the comment. With no such row, brewcomment keeps its value.
        long employeeId = HRDyObjectPropUtil.getId(employee);
        brewBill.getDynamicObjectCollection("entryentity").stream()
            .filter(entry -> HRDyObjectPropUtil.getId(entry.getDynamicObject("candidate")) == employeeId).findFirst()
            .ifPresent(entry -> model.setValue("brewcomment", entry.getString("brewcomment")));
    }

    /**
     * 从部门异动消息打开时，按人员生成建议的终止原因；否则为null
     */
    public String setTerminationReasonParam(AbstractFormPlugin formPlugin, List<Long> employeeIds) {
        // Only a form opened with the dataSource parameter "departMsg" gets a suggestion; any
        // other opening returns null.
        if (!"departMsg".equals(formPlugin.getView().getFormShowParameter().getCustomParams().get("dataSource"))) {
            return null;
        }
        DynamicObject[] employees = new HRBaseServiceHelper("hrpi_employee").query("name",
            new QFilter[]{new QFilter("id", "in", employeeIds)});
        // The employees' names are joined by "、" and put into the placeholder of the localized
        // termination message.
        String names = java.util.Arrays.stream(employees).map(HRDyObjectPropUtil::getName)
            .collect(Collectors.joining("、"));
        return ResManager.loadKDString("{0}已发生异动，终止任免。", "CadmFormService_2", "tdc-cadm-business", names);
    }

    /**
     * 列表数据：把处理人列填为处理人的“姓名”，多个以逗号分隔
     */
    public static class CadmListShowHandler extends ListDataProvider {

        private final AbstractFormPlugin plugin;
        private final String handlerKey;

        public CadmListShowHandler(AbstractFormPlugin plugin, String handlerKey) {
            this.plugin = plugin;
            this.handlerKey = handlerKey;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // On each page of rows the handler column is overwritten with plain text names, so the
            // list shows names instead of references.
            DynamicObjectCollection rows = super.getData(start, limit);
            for (DynamicObject row : rows) {
                Object handlers = row.get(handlerKey);
                // When the handler column holds no user reference, the handlers of the activity
                // instance are shown instead.
                if (!(handlers instanceof DynamicObject) && !(handlers instanceof DynamicObjectCollection)) {
                    handlers = row.get("activityins.handlers");
                }
                row.values().put(handlerKey, names(handlers));
            }
            return rows;
        }

        /**
         * A single user gives its name. A collection gives names joined by commas, where the
         * linked map keyed by primary key keeps one name per user in first-seen order. For
         * example, users A, B, A give "A,B".
         */
        private static String names(Object handlers) {
            if (handlers instanceof DynamicObject) {
                return ((DynamicObject) handlers).getString("name");
            }
            if (handlers instanceof DynamicObjectCollection) {
                Map<Object, String> names = new LinkedHashMap<>();
                for (DynamicObject row : (DynamicObjectCollection) handlers) {
                    // Multi-basedata rows hold the user under fbasedataid; other rows are treated
                    // as the user itself.
                    DynamicObject user = row.containsProperty("fbasedataid") ? row.getDynamicObject("fbasedataid") : row;
                    if (user != null) {
                        names.put(user.getPkValue(), user.getString("name"));
                    }
                }
                return names.values().stream().collect(Collectors.joining(","));
            }
            // Anything other than a user or collection shows as empty text.
            return "";
        }
    }

    /**
     * 酝酿单列表人员列：显示该行单据多选人员字段的全部人员姓名，以“、”分隔
     *
     * @param event 列表数据包事件
     * @param fieldKey 多选人员字段标识
     */
    public void billListShowBrewList(PackageDataEvent event, String fieldKey) {
        // Only the given field of the row's bill is loaded. A bill that no longer exists leaves
        // the cell unformatted.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(event.getRowData().getPkValue(), "cadm_brewbill",
            fieldKey);
        if (bill == null) {
            return;
        }
        event.setFormatValue(bill.getDynamicObjectCollection(fieldKey).stream()
            .map(row -> row.getString("fbasedataid.name")).collect(Collectors.joining("、")));
    }

    /**
     * 列表数据：状态在给定状态中、人员已离职的行标记离职图标（dimissionicon = "1"）
     */
    public static class DimissionIconProvider extends ListDataProvider {

        private final String statusField;
        private final List<String> statuses;

        public DimissionIconProvider(String statusField, List<String> statuses) {
            this.statusField = statusField;
            this.statuses = statuses;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection data = super.getData(start, limit);
            // Distinct employee ids of the page are checked in a single service call instead of
            // once per row.
            List<Long> empIds = data.stream().map(row -> row.getLong("employee.id")).distinct().collect(Collectors.toList());
            Map<Long, Boolean> employed = IEmployeeService.getInstance().checkEmployeeStatusByEmpIds(empIds);
            for (DynamicObject row : data) {
                // An employee missing from the service result is treated as employed, so no icon
                // is set for them.
                boolean left = !employed.getOrDefault(row.getLong("employee.id"), Boolean.TRUE);
                // The icon flag is "1" only when the person has left and the row's status is in
                // the given list; every other row gets "0".
                row.set("dimissionicon", left && statuses.contains(row.getString(statusField)) ? "1" : "0");
            }
            return data;
        }
    }
}
