/*
 * Builds a workbench card that summarises cadre appointment and tenure data for the current user.
 * Before binding, it fills three tenure counters, four probation and expiry counters for the
 * selected time window, a ring pie chart of in-progress appointments by appointment type, and a
 * three-row grid of open bill counts per bill type. The window buttons and the counters share the
 * page cache key "currentTimeRange", so a counter click opens a list filtered the same way as the
 * number it shows. Grid cell clicks map the column to a bill entity and the row to a deadline
 * condition, then open that bill list in a new tab.
 */
package kd.tdc.cadm.formplugin.web.workbench.card;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.ShowType;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.guava.ImmutableListUtil;
import kd.hr.hbp.common.util.guava.ImmutableMapUtil;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.bussiness.application.service.AuditBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.ExamineBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.IssueBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.NominateApplicationService;
import kd.tdc.cadm.bussiness.application.service.PublicityBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.ReleaseBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.ReviewBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.TenureApplicationService;
import kd.tdc.cadm.bussiness.infrastructure.utils.DateUtil;
import kd.tdc.cadm.common.enums.AppointAuditStatusEnum;
import kd.tdc.cadm.common.enums.nominate.AppointStatusEnum;
import kd.tdc.cadm.common.enums.nominate.IssueStatusEnum;
import kd.tdc.cadm.common.enums.nominate.PublicityStatusEnum;
import kd.tdc.cadm.common.enums.nominate.ReleaseStatusEnum;
import kd.tdc.cadm.common.enums.nominate.ReviewStatusEnum;
import kd.tdc.cadm.common.enums.tenure.ExamineStatusEnum;
import kd.tdc.cadm.common.enums.tenure.PositiveStatusEnum;
import kd.tdc.cadm.common.enums.tenure.TenureStatusEnum;

/**
 * <p>
 * 描述</br> 卡片业务核心数据概览页面
 * </p>
 */
public final class CoreDataOverviewPlugin extends HRDynamicFormBasePlugin implements CellClickListener {
    /**
     * Logger used only to mark the start and end of the chart and grid loading steps.
     */
    private static final Log logger = LogFactory.getLog(CoreDataOverviewPlugin.class);
    /**
     * Helper bound to the "hbss_appointtype" entity; the code that follows never calls it.
     */
    private static final HRBaseServiceHelper TDCS_APPOINTTYPE_HELPER =
        new HRBaseServiceHelper("hbss_appointtype");
    /**
     * Foreground colours for the "desc" cell, keyed by grid row index 0, 1 and 2, so each of the
     * three summary rows gets its own colour.
     */
    private static final Map<Integer, String> colorMap =
        ImmutableMapUtil.of(0, "#212121", 1, "#FF991C", 2, "#FB2323");
    /**
     * Keys of the time-window buttons; changeBtnColor walks this list so that exactly one button
     * follows the theme at a time.
     */
    private static final List<String> btnList =
        ImmutableListUtil.of("today", "threedays", "sevendays", "all");
    /**
     * Maps a grid column field key to the bill entity that cellClick opens. Keys missing here,
     * such as "desc", return null, and cellClick then opens nothing.
     */
    private static final Map<String, String> entityNumMap = ImmutableMapUtil
        .of("appointaudit", "cadm_appointaudit", "examine", "cadm_examinebill", "review", "cadm_reviewbill", "pub",
            "cadm_publicity", "issue", "cadm_appointissue", "release", "cadm_appointrelease");

    /**
     * Registers this plugin for clicks on the four window buttons and the four counter labels, and
     * for cell clicks on the grid, all of which click and cellClick handle.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(
            new String[] {"today", "threedays", "sevendays", "all", "pending", "delay", "refuse", "expiration"});
        // The grid must be fetched from the view and given this listener, or cellClick would never
        // be called.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addCellClickListener(this);
    }

    /**
     * Loads every block of the card once before the first bind, with the seven-day window as the
     * default selection.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 任职情况数量
        this.loadTenureData();
        // The counters are loaded before the button is styled and the cache key is written, but
        // loadFocusData also stores "sevendays" itself, so the cache already matches the button.
        this.loadFocusData("sevendays");
        // 默认选中近七天
        final HashMap<String, Object> customStyles = new HashMap<>(1);
        customStyles.put("followTheme", Boolean.TRUE);
        // Only the seven-day button is styled here; the others keep their metadata style until
        // changeBtnColor runs on a later click.
        this.getView().updateControlMetadata("sevendays", customStyles);
        // Seeds the shared window key that click reads when a counter label is pressed.
        this.getPageCache().put("currentTimeRange", "sevendays");
        // The chart and the grid do not depend on the selected time window, so they are loaded
        // once here and not reloaded on button clicks.
        this.loadAppointmentTypeData();
        this.loadEntryEntityData();
    }

    /**
     * Counts the user's tenure records by status and writes three of those counts to the model
     * fields assumenum, probationnum and leavenum.
     */
    private void loadTenureData() {
        final TenureApplicationService tenureApplicationService = new TenureApplicationService();
        // Asks for every status the enum defines, so one query covers all three counters, and
        // statuses without a counter are fetched but ignored.
        List<String> statusList = Arrays.stream(TenureStatusEnum.values())
            .map(TenureStatusEnum::getNumber)
            .collect(Collectors.toList());
        final long currUserId = RequestContext.get().getCurrUserId();
        final DynamicObject[] tenureData =
            tenureApplicationService.queryByPermission("tenurestatus", currUserId, statusList, "47150e89000000ac");
        // Groups the returned records by their "tenurestatus" string. A status with no records has
        // no key in the result, which getMapData turns into 0.
        final Map<String, Long> statusMap = Arrays.stream(tenureData)
            .collect(Collectors.groupingBy(p -> p.getString("tenurestatus"), Collectors.counting()));
        // For example, records with statuses ASSUME, ASSUME and LEAVE give a map of two ASSUME and
        // one LEAVE, so the fields get 2, 0 and 1.
        this.getModel().setValue("assumenum", this.getMapData(statusMap, TenureStatusEnum.ASSUME.getNumber()));
        this.getModel().setValue("probationnum", this.getMapData(statusMap, TenureStatusEnum.PROBATION.getNumber()));
        this.getModel().setValue("leavenum", this.getMapData(statusMap, TenureStatusEnum.LEAVE.getNumber()));
    }

    // 任职情况控件数据
    private void loadFocusData(String type) {
        // Runs four permission-scoped queries with filters built for the given window, shows the
        // size of each result in a label, and records the window so that later counter clicks
        // rebuild the same filters.
        final TenureApplicationService tenureApplicationService = new TenureApplicationService();
        long userId = RequestContext.get().getCurrUserId();
        // 1待处理
        List<QFilter> pendingFilters = this.getPendingFilters(type);
        // Only the "id" field is selected because the label needs just the row count.
        DynamicObject[] pendingArr =
            tenureApplicationService.queryProbationByPermission("id", userId, pendingFilters, "47150e89000000ac");
        Label pending = this.getControl("pending");
        pending.setText(String.valueOf(pendingArr.length));
        // 2处理逾期
        List<QFilter> delayFilters = this.getDelayFilters(type);
        DynamicObject[] delayArr =
            tenureApplicationService.queryProbationByPermission("id", userId, delayFilters, "47150e89000000ac");
        Label delay = this.getControl("delay");
        delay.setText(String.valueOf(delayArr.length));
        // 3转正被拒绝
        List<QFilter> refuseFilters = this.getRefuseFilters(type);
        DynamicObject[] refuseArr =
            tenureApplicationService.queryProbationByPermission("id", userId, refuseFilters, "47150e89000000ac");
        Label refuse = this.getControl("refuse");
        refuse.setText(String.valueOf(refuseArr.length));
        // 4任期到期
        List<QFilter> expireFilters = this.getExpireFilters(type);
        // Expirations are read from tenure records, not probation records, which is why this count
        // uses a different service call from the three above it.
        DynamicObject[] expirationData =
            tenureApplicationService.queryByPermissionAndQFilters("id", userId, expireFilters, "47150e89000000ac");
        Label expiration = this.getControl("expiration");
        expiration.setText(String.valueOf(expirationData.length));
        // Written after the labels are set, so the cached window always matches the numbers on
        // screen.
        this.getPageCache().put("currentTimeRange", type);
    }

    /**
     * Returns the count for key, or 0 when the map is null or has no entry for that key, so a
     * status with no records shows as zero.
     */
    private long getMapData(Map<String, Long> map, String key) {
        if (map == null) {
            return 0;
        }
        return map.get(key) == null ? 0 : map.get(key);
    }

    /**
     * Turns a window key into "startDate" and "endDate" entries. Callers add date filters only
     * when both are non-null, or, in getDeadlineFilter, when only the end is set.
     */
    private Map<String, Date> getTimeRange(String type) {
        Map<String, Date> map = new HashMap<>(2);
        // 如果是所有，不用加条件
        if ("all".equals(type)) {
            return map;
        }
        // 今日
        Calendar calendar = Calendar.getInstance(); // 这将基于系统时区
        // Truncates the current local time to midnight, so every window starts at the start of
        // today.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date startDate = calendar.getTime();
        // 处理结束日期为空的情况
        Date endDate = null;
        // "today", "threedays" and "sevendays" move the calendar forward 1, 3 and 7 whole days
        // from midnight. Called at 15:30 with "threedays", the result is today 00:00 to 00:00
        // three days later, which combined with the exclusive "<" filter covers today and the next
        // two days.
        if ("today".equals(type)) {
            // 明日
            calendar.add(Calendar.DAY_OF_WEEK, 1);
            endDate = calendar.getTime();
        } else if ("threedays".equals(type)) {
            calendar.add(Calendar.DAY_OF_WEEK, 3);
            endDate = calendar.getTime();
        } else if ("sevendays".equals(type)) {
            calendar.add(Calendar.DAY_OF_WEEK, 7);
            endDate = calendar.getTime();
        } else if ("duetoday".equals(type)) {
            calendar.add(Calendar.DAY_OF_WEEK, 1);
            endDate = calendar.getTime();
        } else if ("overdue".equals(type)) {
            // 逾期不限开始日期，截止到当前时间
            startDate = null;
            // "overdue" has no start and ends at the moment of the call. Any other key, such as
            // the empty string, keeps start at midnight with a null end, and the callers then add
            // no date filter.
            endDate = new Date();
        }
        // Both keys are always present after this point, though either value may be null.
        map.put("startDate", startDate);
        map.put("endDate", endDate);
        return map;
    }

    /**
     * Window buttons reload the four counters and move the theme highlight; counter labels open
     * the matching list with filters rebuilt from the cached window.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // Read before any branch runs, so a counter click uses the window chosen by the last
        // button click, or "sevendays" after the first load.
        String currentTimeRangeType = this.getPageCache().get("currentTimeRange");
        // The counters are reloaded before recolouring, so the cache key is already updated when
        // the highlight moves.
        if ("today".equals(key)) {
            this.loadFocusData("today");
            this.changeBtnColor("today");
        }
        if ("threedays".equals(key)) {
            this.loadFocusData("threedays");
            this.changeBtnColor("threedays");
        }
        if ("sevendays".equals(key)) {
            this.loadFocusData("sevendays");
            this.changeBtnColor("sevendays");
        }
        if ("all".equals(key)) {
            this.loadFocusData("all");
            this.changeBtnColor("all");
        }
        // The filters are rebuilt from the cached window rather than stored, so the opened list
        // applies the same conditions that produced the counter value.
        if ("pending".equals(key)) {
            List<QFilter> pendingFilters = this.getPendingFilters(currentTimeRangeType);
            // 打开试用期列表
            this.showFormByQFilter("cadm_probation", pendingFilters);
        }
        if ("delay".equals(key)) {
            List<QFilter> delayFilters = this.getDelayFilters(currentTimeRangeType);
            this.showFormByQFilter("cadm_probation", delayFilters);
        }
        if ("refuse".equals(key)) {
            List<QFilter> refuseFilters = this.getRefuseFilters(currentTimeRangeType);
            this.showFormByQFilter("cadm_probation", refuseFilters);
        }
        // The expiration counter opens the tenure list, while the other three counters open the
        // probation list.
        if ("expiration".equals(key)) {
            List<QFilter> expireFilters = this.getExpireFilters(currentTimeRangeType);
            this.showFormByQFilter("cadm_tenure", expireFilters);
        }
    }

    /**
     * Opens the generic list form "bos_list" for the given bill entity in a new main tab. The
     * extra filters are appended to the list's own QFilter collection, so that list shows only
     * matching bills.
     */
    private void showFormByQFilter(String formId, List<QFilter> qFilterList) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(formId);
        // Appends to the filter list held by the parameter rather than replacing it, so any
        // filters the parameter already carries are kept.
        List<QFilter> qFilters = parameter.getListFilterParameter().getQFilters();
        qFilters.addAll(qFilterList);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }

    /**
     * 切换按钮的主题颜色，仅选中的按钮跟随主题
     *
     * @param btn 选中的按钮
     */
    public void changeBtnColor(String btn) {
        // Sets "followTheme" to true only for the chosen key and false for the rest. An unknown
        // key therefore clears the highlight from all four buttons.
        btnList.forEach(p -> {
            final HashMap<String, Object> customStyles = new HashMap<>(1);
            customStyles.put("followTheme", p.equals(btn));
            this.getView().updateControlMetadata(p, customStyles);
        });
    }

    /**
     * Draws the ring pie chart of in-progress appointments grouped by appointment type. The same
     * counts feed both the series data and a script legend formatter, which appends each type's
     * count to its legend label.
     */
    private void loadAppointmentTypeData() {
        final NominateApplicationService nominateApplicationService = new NominateApplicationService();
        logger.info("begin loadAppointmentTypeData");
        PieChart piechartap = this.getControl("piechartap");
        long currUserId = RequestContext.get().getCurrUserId();
        // Only records in the in-progress appointment status are queried, and only the type number
        // and name are selected.
        final DynamicObject[] appointTypes = nominateApplicationService.queryNominateByPermission(
            "appointtype.number,appointtype.name", currUserId,
            Collections.singletonList(AppointStatusEnum.ING_APPOINT.getVal()), "47150e89000000ac");
        // Records with a blank type number or name are dropped, so they never appear as an unnamed
        // slice. The rest are grouped by type number.
        final Map<String, List<DynamicObject>> map = Arrays.stream(appointTypes)
            .filter(p -> StringUtils.isNotBlank(p.getString("appointtype.number"))
                && StringUtils.isNotBlank(p.getString("appointtype.name")))
            .collect(Collectors.groupingBy(p -> p.getString("appointtype.number")));
        // A TreeMap orders the slices and legend entries by type number, so the order stays the
        // same between loads.
        final Map<String, List<DynamicObject>> sortedMap = new TreeMap<>(map);
        // Remembered before the loop so an empty chart can be drawn as a grey ring further below.
        boolean isEmpty = sortedMap.size() == 0;
        StringBuilder stringBuilder = new StringBuilder();
        String seriesName = ResManager.loadKDString("任免类型", "CoreDataOverviewPlugin_0", "tdc-cadm-formplugin", new Object[0]);
        PieSeries series = piechartap.createSeries(seriesName);
        for (Map.Entry<String, List<DynamicObject>> entry : sortedMap.entrySet()) {
            List<DynamicObject> list = entry.getValue();
            // Each group has at least one record, so taking the name from the first is safe.
            // Records sharing a number are assumed to share a name.
            String name = list.get(0).getString("appointtype.name");
            int value = list.size();
            // 名称写入脚本字符串前转义
            String jsName = name.replace("\\", "\\\\").replace("'", "\\'");
            // The name is escaped because it is placed inside a single-quoted script string. For
            // example, O'Neil becomes O\'Neil, and a backslash is doubled first so that the added
            // escapes are not themselves doubled.
            stringBuilder.append(String.format("{name:'%s',value:%d},", jsName, value));
            series.addData(name, value);
        }
        // Removes the trailing comma left by the loop. With no types, dataStr stays empty and the
        // formatter's data array is [].
        String dataStr = "";
        if (stringBuilder.length() > 0) {
            dataStr = stringBuilder.substring(0, stringBuilder.length() - 1);
        }
        // 环形饼图半径
        series.setRadius("50%", "70%");
        // 环形饼图位置
        series.setCenter("25%", "50%");
        kd.bos.form.chart.Label label = new kd.bos.form.chart.Label();
        label.setShow(false);
        series.setLabel(label);
        piechartap.setTitlePropValue("text", seriesName);
        piechartap.setTitlePropValue("left", "25%");
        piechartap.setTitlePropValue("top", "center");
        piechartap.setTitlePropValue("textAlign", "center");
        // With no data, the series style is set to a flat grey fill and border. Otherwise the
        // style is reset to null so the chart's default palette colours each slice.
        if (isEmpty) {
            Map<String, Object> seriesItemStyle = new HashMap<>(2);
            seriesItemStyle.put("color", "#D9D9D9");
            seriesItemStyle.put("borderRadius", 0);
            seriesItemStyle.put("borderColor", "#D9D9D9");
            series.setPropValue("itemStyle", seriesItemStyle);
        } else {
            series.setPropValue("itemStyle", null);
        }
        // 标题
        Map titleStyle = new HashMap<>(16);
        titleStyle.put("fontSize", 12);
        titleStyle.put("color", "#212121");
        titleStyle.put("fontWeight", "400");
        titleStyle.put("fontFamily", "Microsoft YaHei");
        piechartap.setTitlePropValue("textStyle", titleStyle);
        piechartap.setShowTitle(true);
        piechartap.setShowLegend(true);
        piechartap.setLegendVertical(true);
        piechartap.setLegendPropValue("type", "scroll");
        piechartap.setLegendPropValue("align", "left");
        piechartap.setLegendPropValue("icon", "circle");
        piechartap.setLegendPropValue("left", "50%");
        piechartap.setLegendPropValue("top", "middle");
        Map<String, Object> legendTextStyle = Maps.newHashMap();
        Map<String, Object> legendRichMap = Maps.newHashMap();
        Map<String, Object> numRichMap = Maps.newHashMap();
        numRichMap.put("fontSize", 12);
        numRichMap.put("fontWeight", 500);
        numRichMap.put("color", "#212121");
        numRichMap.put("fontFamily", "PingFangSC-Medium");
        legendRichMap.put("numrich", numRichMap);
        Map<String, Object> textRichMap = Maps.newHashMap();
        textRichMap.put("color", "#666666");
        textRichMap.put("fontWeight", 400);
        textRichMap.put("fontFamily", "PingFangSC-Regular");
        legendRichMap.put("textrich", textRichMap);
        legendTextStyle.put("rich", legendRichMap);
        piechartap.setLegendPropValue("textStyle", legendTextStyle);
        // The legend formatter looks up the count for each legend name in the embedded data array,
        // shortens the name to 100 pixels, and renders it as "name : count" using the rich text
        // styles "textrich" and "numrich" defined above.
        piechartap.setLegendPropValue("formatter", "function (name) { if (!name) return '';var data = [" + dataStr
            + "];let tarValue;"
            + "      for (let i = 0; i < data.length; i++) {        if (data[i].name === name) {          tarValue = data[i].value;        }"
            + "      }var resultName = echarts.format.truncateText(name, 100, '…');return '{textrich|'+resultName+'}'  +'{numrich|'+ ' : '+tarValue+'}';}");
        // Turns on tooltips for the legend entries, so a name shortened by the formatter can still
        // be read in full.
        Map legendToolTipMap = new HashMap<>(2);
        legendToolTipMap.put("show", true);
        piechartap.setLegendPropValue("tooltip", legendToolTipMap);
        Map<String, Object> toolTipMap = new HashMap<>();
        // 悬浮提示框内容展示
        toolTipMap.put("formatter", "function (params, ticket, callback) {"
            + "      return (" + "        params.seriesName +" + "        '<br/>' +" + "        params.name +"
            + "        ' : ' +" + "        params.value +" + "        ' (' +" + "        Number(params.percent).toFixed(1) +" + "        '%)'"
            + "      );" + "    }");
        // 悬浮提示框触发条件
        toolTipMap.put("trigger", "item");
        // The item tooltip shows the series name, the slice name, its value and its percentage to
        // one decimal place, for example "任免类型<br/>A : 3 (37.5%)".
        piechartap.addProperty("tooltip", toolTipMap);
        // Both formatter properties hold script function source as strings, and these two paths
        // are registered with the chart alongside them.
        piechartap.addFuncPath(Lists.newArrayList(new Object[] {"tooltip", "formatter"}));
        piechartap.addFuncPath(Lists.newArrayList(new Object[] {"legend", "formatter"}));
        piechartap.setShowTooltip(true);
        // Pushes the series, title, legend and tooltip settings to the client in one update.
        this.getView().updateView("piechartap");
        logger.info("end loadAppointmentTypeData");
    }

    /**
     * 获取各在办数据的到期筛选条件
     */
    private List<QFilter> getDeadlineFilter(int rowIndex) {
        // Maps a grid row to a deadline condition. Row 0 (processing) adds no date filter, row 1
        // (due today) keeps deadlines from now until tomorrow's midnight, and row 2 (overdue)
        // keeps deadlines before now.
        List<QFilter> filters = new ArrayList<>();
        // 到期
        String timeRangeType = "";
        // Any other row leaves the key empty. getTimeRange then returns a null end, so neither
        // branch below adds a filter and only the caller's status filter applies.
        if (rowIndex == 0) {
            // 处理中
            timeRangeType = "all";
        } else if (rowIndex == 1) {
            // 今日到期
            timeRangeType = "duetoday";
        } else if (rowIndex == 2) {
            // 已逾期
            timeRangeType = "overdue";
        }
        // For "all" the map is empty, so both dates are null and row 0 gets an empty list.
        Map<String, Date> timeRange = this.getTimeRange(timeRangeType);
        Date startDate = timeRange.get("startDate");
        Date endDate = timeRange.get("endDate");
        // 截止日期大于等于当日且不早于当前时间，小于明日
        if (startDate != null && endDate != null) {
            QFilter startTodayDateQFilter = new QFilter("deadline", ">=", startDate);
            QFilter endTodayDateQFilter = new QFilter("deadline", "<", endDate);
            // The third bound makes "due today" mean not yet passed. At 15:30, a deadline of 10:00
            // today falls under overdue (row 2), and a deadline of 18:00 today falls under due
            // today.
            QFilter lastFinishedDateQFilter = new QFilter("deadline", ">=", new Date());
            filters.add(startTodayDateQFilter);
            filters.add(endTodayDateQFilter);
            filters.add(lastFinishedDateQFilter);
        }
        // 开始时间为空，结束日期小于当前时间
        if (startDate == null && endDate != null) {
            QFilter endDateQFilter = new QFilter("deadline", "<", endDate);
            filters.add(endDateQFilter);
        }
        return filters;
    }

    /**
     * Opens the bill list behind a clicked number. The column picks the bill entity through
     * entityNumMap, and the row index is passed to the filter builders, whose deadline rows match
     * the three rows created in loadEntryEntityData.
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        String fieldKey = cellClickEvent.getFieldKey();
        int row = cellClickEvent.getRow();
        // A click on the "desc" column or any unmapped column yields null, which matches none of
        // the branches below.
        String entityNum = entityNumMap.get(fieldKey);
        if ("cadm_appointaudit".equals(entityNum)) {
            this.showFormByQFilter(entityNum, this.getAuditFilters(row));
        }
        if ("cadm_examinebill".equals(entityNum)) {
            this.showFormByQFilter(entityNum, this.getExamFilters(row));
        }
        if ("cadm_reviewbill".equals(entityNum)) {
            this.showFormByQFilter(entityNum, this.getReviewFilters(row));
        }
        if ("cadm_publicity".equals(entityNum)) {
            this.showFormByQFilter(entityNum, this.getPubFilters(row));
        }
        if ("cadm_appointissue".equals(entityNum)) {
            this.showFormByQFilter(entityNum, this.getIssueFilters(row));
        }
        if ("cadm_appointrelease".equals(entityNum)) {
            this.showFormByQFilter(entityNum, this.getReleaseFilters(row));
        }
    }

    /**
     * Double clicks are not handled; the interface requires the method.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {}

    private List<QFilter> getPendingFilters(String timeRangeType) {
        Map<String, Date> timeRange = this.getTimeRange(timeRangeType);
        Date startDate = timeRange.get("startDate");
        Date endDate = timeRange.get("endDate");
        List<QFilter> filters = new ArrayList<>();
        // Both bounds are needed; for "all" only the status filter is returned, so the count
        // covers every date.
        if (startDate != null && endDate != null) {
            QFilter startDateQFilter = new QFilter("prepositivedate", ">=", startDate);
            QFilter endDateQFilter = new QFilter("prepositivedate", "<", endDate);
            filters.add(startDateQFilter);
            filters.add(endDateQFilter);
        }
        QFilter statusFilter = new QFilter("positivestatus", "in",
            Arrays.asList(PositiveStatusEnum.TODO.getNumber(), PositiveStatusEnum.INEFFECTIVE.getNumber()));
        filters.add(statusFilter);
        return filters;
    }

    /**
     * Probation records whose conversion status is DELAY, with the same optional window on
     * "prepositivedate" as the pending counter.
     */
    private List<QFilter> getDelayFilters(String timeRangeType) {
        Map<String, Date> timeRange = this.getTimeRange(timeRangeType);
        Date startDate = timeRange.get("startDate");
        Date endDate = timeRange.get("endDate");
        List<QFilter> filters = new ArrayList<>();
        if (startDate != null && endDate != null) {
            QFilter startDateQFilter = new QFilter("prepositivedate", ">=", startDate);
            QFilter endDateQFilter = new QFilter("prepositivedate", "<", endDate);
            filters.add(startDateQFilter);
            filters.add(endDateQFilter);
        }
        QFilter statusFilter = new QFilter("positivestatus", "=", PositiveStatusEnum.DELAY.getNumber());
        filters.add(statusFilter);
        return filters;
    }

    /**
     * Probation records whose conversion was refused and whose tenure status is still PROBATION or
     * ASSUME. The window is applied to the operation date on the "proentryentity" entry rows
     * rather than to the planned conversion date.
     */
    private List<QFilter> getRefuseFilters(String timeRangeType) {
        Map<String, Date> timeRange = this.getTimeRange(timeRangeType);
        Date startDate = timeRange.get("startDate");
        Date endDate = timeRange.get("endDate");
        List<QFilter> filters = new ArrayList<>();
        if (startDate != null && endDate != null) {
            QFilter refuseStartDateQFilter =
                new QFilter("proentryentity.entryoperationdate", ">=", startDate);
            QFilter refuseEndDateQFilter =
                new QFilter("proentryentity.entryoperationdate", "<", endDate);
            filters.add(refuseStartDateQFilter);
            filters.add(refuseEndDateQFilter);
        }
        QFilter positiveFilter = new QFilter("positivestatus", "=", PositiveStatusEnum.REFUSE.getNumber());
        // Refused records whose tenure status is neither PROBATION nor ASSUME are left out of both
        // the count and the opened list.
        QFilter tenureFilter = new QFilter("tenurestatus", "in",
            Arrays.asList(TenureStatusEnum.PROBATION.getNumber(), TenureStatusEnum.ASSUME.getNumber()));
        filters.add(positiveFilter);
        filters.add(tenureFilter);
        return filters;
    }

    /**
     * Tenure records in the ASSUME status whose actual end date ("realenddate") falls inside the
     * window. With "all", every ASSUME record is counted.
     */
    private List<QFilter> getExpireFilters(String timeRangeType) {
        Map<String, Date> timeRange = this.getTimeRange(timeRangeType);
        Date startDate = timeRange.get("startDate");
        Date endDate = timeRange.get("endDate");
        List<QFilter> filters = new ArrayList<>();
        if (startDate != null && endDate != null) {
            QFilter startDateQFilter = new QFilter("realenddate", ">=", startDate);
            QFilter endDateQFilter = new QFilter("realenddate", "<", endDate);
            filters.add(startDateQFilter);
            filters.add(endDateQFilter);
        }
        // Only ASSUME is matched, so records already in other tenure statuses are never shown as
        // expiring.
        QFilter statusQFilter = new QFilter("tenurestatus", "=", TenureStatusEnum.ASSUME.getNumber());
        filters.add(statusQFilter);
        return filters;
    }

    /**
     * 获取任免审批筛选条件
     *
     * @param rowIndex 行号
     * @return 筛选条件
     */
    private List<QFilter> getAuditFilters(int rowIndex) {
        // Adds the same status condition that loadEntryEntityData uses for the audit count, then
        // the row's deadline condition, so the opened list shows the bills behind the clicked
        // number.
        List<QFilter> filters = new ArrayList<>();
        QFilter qFilter = new QFilter("appoauditstatus", "=", AppointAuditStatusEnum.TO_BE_AUDIT.getNumber());
        filters.add(qFilter);
        // Row 0 adds nothing here, so the list shows all bills awaiting audit, matching the
        // "processing" count.
        List<QFilter> deadlineFilter = getDeadlineFilter(rowIndex);
        filters.addAll(deadlineFilter);
        return filters;
    }

    /**
     * 获取任免考核单筛选条件
     *
     * @param rowIndex 行号
     * @return 筛选条件
     */
    private List<QFilter> getExamFilters(int rowIndex) {
        // The status pair must stay the same as in the examine query in loadEntryEntityData, or
        // the opened list would not match the grid number.
        List<QFilter> filters = new ArrayList<>();
        QFilter qFilter = new QFilter("examinestatus", "in",
            Arrays.asList(ExamineStatusEnum.TO_BE_EXAMINE.getNumber(), ExamineStatusEnum.IN_EXAMINE.getNumber()));
        filters.add(qFilter);
        List<QFilter> deadlineFilter = getDeadlineFilter(rowIndex);
        filters.addAll(deadlineFilter);
        return filters;
    }

    /**
     * 获取任免谈话筛选条件
     *
     * @param rowIndex 行号
     * @return 筛选条件
     */
    private List<QFilter> getReviewFilters(int rowIndex) {
        // Uses the same two review statuses as the review count in loadEntryEntityData, followed
        // by the row's deadline condition.
        List<QFilter> filters = new ArrayList<>();
        QFilter qFilter = new QFilter("reviewstatus", "in", Arrays.asList(ReviewStatusEnum.BE_REVIEW.getReviewStatus(),
            ReviewStatusEnum.IN_REVIEW.getReviewStatus()));
        filters.add(qFilter);
        List<QFilter> deadlineFilter = getDeadlineFilter(rowIndex);
        filters.addAll(deadlineFilter);
        return filters;
    }

    /**
     * 获取任免公示筛选条件
     *
     * @param rowIndex 行号
     * @return 筛选条件
     */
    private List<QFilter> getPubFilters(int rowIndex) {
        // Uses the same five publicity statuses as the publicity count in loadEntryEntityData;
        // changing one list without the other breaks the match between the number and the list.
        List<QFilter> filters = new ArrayList<>();
        QFilter qFilter = new QFilter("pubstatus", "in",
            Arrays.asList(PublicityStatusEnum.BE_PUBLIC.getPubStatus(),
                PublicityStatusEnum.RE_PUBLICIZED.getPubStatus(), PublicityStatusEnum.BE_EFFECTIVE.getPubStatus(),
                PublicityStatusEnum.IN_PUBLIC.getPubStatus(), PublicityStatusEnum.BE_SUBMIT.getPubStatus()));
        filters.add(qFilter);
        List<QFilter> deadlineFilter = getDeadlineFilter(rowIndex);
        filters.addAll(deadlineFilter);
        return filters;
    }

    /**
     * 获取任免通报筛选条件
     *
     * @param rowIndex 行号
     * @return 筛选条件
     */
    private List<QFilter> getIssueFilters(int rowIndex) {
        // Uses only the to-be-issued status, the same as the issue count, followed by the row's
        // deadline condition.
        List<QFilter> filters = new ArrayList<>();
        QFilter qFilter = new QFilter("issuestatus", "=", IssueStatusEnum.TOBE_ISSUE.getNumber());
        filters.add(qFilter);
        List<QFilter> deadlineFilter = getDeadlineFilter(rowIndex);
        filters.addAll(deadlineFilter);
        return filters;
    }

    /**
     * 获取任免发布筛选条件
     *
     * @param rowIndex 行号
     * @return 筛选条件
     */
    private List<QFilter> getReleaseFilters(int rowIndex) {
        // Uses the three release statuses also passed to the release count query, followed by the
        // row's deadline condition.
        List<QFilter> filters = new ArrayList<>();
        QFilter qFilter = new QFilter("releasestatus", "in",
            Arrays.asList(ReleaseStatusEnum.BE_RELEASE.getNum(), ReleaseStatusEnum.RE_PUBLICIZED.getNum(),
                ReleaseStatusEnum.BE_EFFECTIVE.getNum()));
        filters.add(qFilter);
        List<QFilter> deadlineFilter = getDeadlineFilter(rowIndex);
        filters.addAll(deadlineFilter);
        return filters;
    }

    /**
     * 获取干部任免在办数据
     */
    private void loadEntryEntityData() {
        AuditBillApplicationService auditBillApplicationService = new AuditBillApplicationService();
        ExamineBillApplicationService examineBillApplicationService = new ExamineBillApplicationService();
        IssueBillApplicationService issueBillApplicationService = new IssueBillApplicationService();
        ReviewBillApplicationService reviewBillApplicationService = new ReviewBillApplicationService();
        ReleaseBillApplicationService releaseBillApplicationService = new ReleaseBillApplicationService();
        PublicityBillApplicationService publicityBillApplicationService = new PublicityBillApplicationService();
        logger.info("begin loadEntryEntityData");
        // All six queries below select only "id" and "deadline" and count in memory, because the
        // due-today and overdue figures come from the deadline of each returned record.
        long currentUserId = UserServiceHelper.getCurrentUserId();
        // 任免审批
        final DynamicObject[] auditList =
            auditBillApplicationService.queryByPermission("id,deadline", currentUserId,
                Collections.singletonList(AppointAuditStatusEnum.TO_BE_AUDIT.getNumber()), "47150e89000000ac");
        // 任免考核
        final DynamicObject[] examList = examineBillApplicationService.queryByPermission("id,deadline", currentUserId,
            Arrays.asList(ExamineStatusEnum.TO_BE_EXAMINE.getNumber(), ExamineStatusEnum.IN_EXAMINE.getNumber()),
            "47150e89000000ac");
        // 任免谈话
        final DynamicObject[] reviewList = reviewBillApplicationService.queryByPermission("id,deadline", currentUserId,
            Arrays.asList(ReviewStatusEnum.BE_REVIEW.getReviewStatus(),
                ReviewStatusEnum.IN_REVIEW.getReviewStatus()),
            "47150e89000000ac");
        // 任免公示
        final DynamicObject[] pubList = publicityBillApplicationService.queryByPermission("id,deadline", currentUserId,
            Arrays.asList(PublicityStatusEnum.BE_PUBLIC.getPubStatus(),
                PublicityStatusEnum.RE_PUBLICIZED.getPubStatus(), PublicityStatusEnum.BE_EFFECTIVE.getPubStatus(),
                PublicityStatusEnum.IN_PUBLIC.getPubStatus(), PublicityStatusEnum.BE_SUBMIT.getPubStatus()),
            "47150e89000000ac");
        // 任免通报
        final DynamicObject[] issueList = issueBillApplicationService.queryByPermission("id,deadline", currentUserId,
            Collections.singletonList(IssueStatusEnum.TOBE_ISSUE.getNumber()), "47150e89000000ac");
        // 任免发布
        final DynamicObject[] releaseList = releaseBillApplicationService.queryByPermission("id,deadline", currentUserId,
            Arrays.asList(ReleaseStatusEnum.BE_RELEASE.getNum(), ReleaseStatusEnum.RE_PUBLICIZED.getNum(),
                ReleaseStatusEnum.BE_EFFECTIVE.getNum()),
            "47150e89000000ac");
        // 今日到期
        Date nowDate = new Date();
        // A single "now" taken before counting is shared by all six bill types, so a bill cannot
        // fall between "due today" and "overdue". A deadline equal to now counts as due today, and
        // one earlier than now counts as overdue.
        long auditDueTodayCount = this.getDueTodayCount(auditList, nowDate);
        long examDueTodayCount = this.getDueTodayCount(examList, nowDate);
        long reviewDueTodayCount = this.getDueTodayCount(reviewList, nowDate);
        long pubDueTodayCount = this.getDueTodayCount(pubList, nowDate);
        long issueDueTodayCount = this.getDueTodayCount(issueList, nowDate);
        long releaseDueTodayCount = this.getDueTodayCount(releaseList, nowDate);
        // 逾期
        long auditWarnCount = Arrays.stream(auditList)
            .filter(p -> p.getDate("deadline") != null && p.getDate("deadline").getTime() < nowDate.getTime())
            .count();
        // Same overdue rule for each remaining bill type: a non-null deadline strictly before now.
        // Bills without a deadline are counted only in the processing row.
        long examWarnCount = Arrays.stream(examList)
            .filter(p -> p.getDate("deadline") != null && p.getDate("deadline").getTime() < nowDate.getTime())
            .count();
        long reviewWarnCount = Arrays.stream(reviewList)
            .filter(p -> p.getDate("deadline") != null && p.getDate("deadline").getTime() < nowDate.getTime())
            .count();
        long pubWarnCount = Arrays.stream(pubList)
            .filter(p -> p.getDate("deadline") != null && p.getDate("deadline").getTime() < nowDate.getTime())
            .count();
        long issueWarnCount = Arrays.stream(issueList)
            .filter(p -> p.getDate("deadline") != null && p.getDate("deadline").getTime() < nowDate.getTime())
            .count();
        long releaseWarnCount = Arrays.stream(releaseList)
            .filter(p -> p.getDate("deadline") != null && p.getDate("deadline").getTime() < nowDate.getTime())
            .count();
        // 分别保存 处理中、今日到期、已逾期查询到的数量
        List<? extends Number> auditNumList =
            Arrays.asList(new Number[] {auditList.length, auditDueTodayCount, auditWarnCount});
        // Each list holds the values for rows 0, 1 and 2 in the order processing, due today,
        // overdue, which the loop below indexes by row.
        List<? extends Number> examNumList =
            Arrays.asList(new Number[] {examList.length, examDueTodayCount, examWarnCount});
        List<? extends Number> reviewNumList =
            Arrays.asList(new Number[] {reviewList.length, reviewDueTodayCount, reviewWarnCount});
        List<? extends Number> pubNumList = Arrays.asList(new Number[] {pubList.length, pubDueTodayCount, pubWarnCount});
        List<? extends Number> issueNumList =
            Arrays.asList(new Number[] {issueList.length, issueDueTodayCount, issueWarnCount});
        List<? extends Number> releaseNumList =
            Arrays.asList(new Number[] {releaseList.length, releaseDueTodayCount, releaseWarnCount});
        // 处理中、今日到期、已逾期
        this.getModel().deleteEntryData("entryentity");
        // The old rows were cleared just before, so exactly three rows exist. Their indexes are
        // used to write the values, while the colour and the row label come from the loop counter.
        int[] indexArr = this.getModel().batchCreateNewEntryRow("entryentity", 3);
        List<String> descList = Arrays.asList(ResManager.loadKDString("处理中", "CoreDataOverviewPlugin_1", "tdc-cadm-formplugin", new Object[0]),
            ResManager.loadKDString("今日到期", "CoreDataOverviewPlugin_2", "tdc-cadm-formplugin", new Object[0]),
            ResManager.loadKDString("已逾期", "CoreDataOverviewPlugin_3", "tdc-cadm-formplugin", new Object[0]));
        EntryGrid grid = this.getView().getControl("entryentity");
        // Fills one summary row per pass: the localised label, its colour from colorMap, and one
        // count per bill column under the field keys that entityNumMap and cellClick rely on.
        for (int i = 0; i < indexArr.length; i++) {
            this.getModel().setValue("desc", descList.get(i), indexArr[i]);
            // Row 0 gets "#212121", row 1 "#FF991C" and row 2 "#FB2323".
            String color = colorMap.get(i);
            ArrayList csList = new ArrayList<>();
            CellStyle cs = new CellStyle();
            cs.setForeColor(color);
            cs.setFieldKey("desc");
            // Each pass sends a one-cell style list holding only this row's "desc" cell.
            cs.setRow(i);
            csList.add(cs);
            grid.setCellStyle(csList);
            // 任免审批
            this.getModel().setValue("appointaudit", auditNumList.get(i), indexArr[i]);
            // 任免考核
            this.getModel().setValue("examine", examNumList.get(i), indexArr[i]);
            // 任免谈话
            this.getModel().setValue("review", reviewNumList.get(i), indexArr[i]);
            // 任免公示
            this.getModel().setValue("pub", pubNumList.get(i), indexArr[i]);
            // 任免通报
            this.getModel().setValue("issue", issueNumList.get(i), indexArr[i]);
            // 任免发布
            this.getModel().setValue("release", releaseNumList.get(i), indexArr[i]);
        }
        // 描述列的固定列等设置
        grid.setColumnProperty("desc", "isFixed", true);
        // Centres every text column except "desc", which stays fixed at the left so the row label
        // remains visible when the grid scrolls.
        grid.getItems().forEach(col -> {
            if (col instanceof TextEdit) {
                TextEdit textEdit = (TextEdit)col;
                if (!textEdit.getFieldKey().equals("desc")) {
                    grid.setColumnProperty(textEdit.getFieldKey(), "text-align", "center");
                }
            }
        });
        // Sends the rebuilt rows, styles and column settings to the client.
        this.getView().updateView("entryentity");
        // Resets the change flag after these model writes, so filling the grid does not leave the
        // page marked as changed.
        this.getModel().setDataChanged(false);
        logger.info("end loadEntryEntityData");
    }

    /**
     * Counts records whose deadline falls on today's date and is not earlier than nowDate. Records
     * with a null deadline are skipped, and an empty array gives 0.
     */
    private long getDueTodayCount(DynamicObject[] arr, Date nowDate) {
        return Arrays.stream(arr).filter(p -> {
            if (p.getDate("deadline") == null) {
                return false;
            }
            Date deadline = p.getDate("deadline");
            // Both tests are needed. A deadline at 09:00 today when now is 15:30 passes the date
            // test but fails the time test, so it is counted as overdue instead.
            return DateUtil.isToday(deadline) && deadline.getTime() >= nowDate.getTime();
        }).count();
    }
}
