/*
 * Configures the tenure list. It sorts rows by status and id, and clears the default value of the
 * org name common filter once per page. It also swaps in a DimissionIconProvider from
 * CadmFormService, built on the tenurestatus field with the probation and assume status numbers.
 */
package kd.tdc.cadm.formplugin.web.tenure;

import java.util.Arrays;
import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.cadm.bussiness.application.service.CadmFormService;
import kd.tdc.cadm.common.enums.tenure.TenureStatusEnum;

/**
 * 任职列表插件
 */
public final class TenureListPlugin extends HRDataBaseList {
    @Override
    public void setFilter(SetFilterEvent e) {
        // Ordering by id after tenurestatus gives rows with the same status a fixed order.
        e.setOrderBy("tenurestatus asc,id asc");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {

        // The "first" flag in the page cache makes the default reset run only once; later filter
        // inits return here.
        String isFirst = getPageCache().get("first");
        if (isFirst != null && HRStringUtils.equals(isFirst, "false")) {
            return;
        }
        List<FilterColumn> columnList = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : columnList) {
            String fieldName = filterColumn.getFieldName();
            if (HRStringUtils.equals(fieldName, "org.name")) {
                // 设置默认值
                filterColumn.setDefaultValue("");
                // The flag is written only when the org.name column is found, so without that
                // column the loop runs again on every init.
                getPageCache().put("first", "false");
                return;
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new CadmFormService.DimissionIconProvider(
                "tenurestatus",Arrays.asList(TenureStatusEnum.PROBATION.getNumber(),TenureStatusEnum.ASSUME.getNumber())));
    }
}
