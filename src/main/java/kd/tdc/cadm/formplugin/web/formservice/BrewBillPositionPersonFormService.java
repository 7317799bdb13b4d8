/*
 * Builds a paged card list of the employees who hold the bill's brew position, or its brew job
 * when no position is set. loadPositionPersonCardEntry finds the employee IDs once per position or
 * job and keeps them in the page cache along with the page count. On later page turns it slices
 * ten IDs for the requested page. For that slice it loads employee basics, service lengths and job
 * relations, getPositionCardPersonInfo turns each person into text card fields, and
 * setPositionPersonCardEntry rewrites the pospersonentry rows from them. The currentpage,
 * totalpage, prepage and nextpage controls are kept in step on every call.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.application.service.BrewBillApplicationService;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.EmployeeAttachRepository;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.HRPIEmployeeRepository;

public class BrewBillPositionPersonFormService {

    /**
     * Number of people per card page; it sets both the slice bounds and the totalpage count.
     */
    private static final int PAGE_SIZE = 10;

    /**
     * Page-cache key for the "sign-id" text of the position or job whose employee IDs are cached,
     * e.g. "position-123".
     */
    private static final String KEY_SIGN_POS_ID = "signPosId";

    /**
     * Page-cache key for the Base64-serialized, de-duplicated list of employee IDs for the cached
     * position or job.
     */
    private static final String KEY_ALL_PERSON_IDS = "allPersonIds";

    /**
     * 加载岗位人员卡片分录
     *
     * @param plugin  插件
     * @param current 当前页
     */
    public void loadPositionPersonCardEntry(AbstractFormPlugin plugin, int current) {
        BrewBillApplicationService brewBillApplicationService = new BrewBillApplicationService();
        // Page numbers below 1 are treated as page 1, so the first page always disables the
        // previous-page button.
        current = Math.max(current, 1);
        IFormView formView = plugin.getView();
        formView.setEnable(current != 1, "prepage");
        formView.getModel().setValue("currentpage", current);
        IPageCache pageCache = formView.getPageCache();
        // A page count cached by an earlier call is copied back into the model before the branch
        // below, so the totalpage read after it has a value even when the IDs come from the cache.
        String totalpageStr = pageCache.get("totalpage");
        if (HRStringUtils.isNotEmpty(totalpageStr)) {
            int totalpage = Integer.parseInt(totalpageStr);
            formView.getModel().setValue("totalpage", totalpage);
        }

        DynamicObject dataEntity = formView.getModel().getDataEntity();
        String sign = "";
        DynamicObject brewPosition = dataEntity.getDynamicObject("brewposition");
        DynamicObject brewJob = dataEntity.getDynamicObject("brewjob");
        // With neither a position nor a job there is nothing to list, so the count label and the
        // pager are hidden and the existing rows are left as they are.
        if (brewPosition == null && brewJob == null) {
            formView.setVisible(Boolean.FALSE, "totalcadres", "pagingflex");
            return;
        } else {
            Long posId = 0L;
            // A position takes precedence over a job when both are set.
            if (brewPosition != null) {
                posId = brewPosition.getLong("id");
                sign = "position";

            } else if (brewJob != null) {
                posId = brewJob.getLong("id");
                sign = "job";
            }
            // Joining the kind with the ID keeps a position and a job that share a numeric ID from
            // sharing one cache entry.
            String signPosId = String.format("%s-%d", sign, posId);
            String cachePosId = pageCache.get(KEY_SIGN_POS_ID);
            List<Long> allPersonIds = new ArrayList<>();
            // For the same position or job as last time, the cached ID list is reused and the
            // relation query is skipped, so page turns do not query again.
            if (signPosId.equals(cachePosId)) {
                allPersonIds = (List<Long>) SerializationUtils.deSerializeFromBase64(pageCache.get(KEY_ALL_PERSON_IDS));

            } else {
                // A different target replaces the cache: its IDs, the total label and the page
                // count are all rebuilt here.
                pageCache.put(KEY_SIGN_POS_ID, signPosId);
                DynamicObject[] empPosPrgRels = new DynamicObject[0];
                if ("position".equals(sign)) {
                    empPosPrgRels = EmployeeAttachRepository.queryEmpPosPrgRelByPositionId("employee.id", posId);

                } else if ("job".equals(sign)) {
                    empPosPrgRels = EmployeeAttachRepository.queryEmpPosPrgRelByJobId("employee.id", posId);
                }
                // One employee can have several relation rows for the same position or job;
                // distinct keeps each employee once, in first-seen order, so the page slices stay
                // stable across calls.
                allPersonIds = Arrays.stream(empPosPrgRels).map(o -> o.getLong("employee.id")).distinct().collect(Collectors.toList());
                pageCache.put(KEY_ALL_PERSON_IDS, SerializationUtils.serializeToBase64(allPersonIds));
                Label totalNumLabel = formView.getControl("totalnum");
                String totalNumStr = ResManager.loadKDString("共{0}条", "BrewBillPositionPersonFormService_0", "tdc-cadm-formplugin",
                        allPersonIds.size());
                totalNumLabel.setText(totalNumStr);

                // Integer ceiling of size / PAGE_SIZE: 23 people give 22/10+1 = 3 pages, 10 people
                // give 1 page, and an empty list gives (-1)/10+1 = 1 page.
                int totalpage = (allPersonIds.size() - 1) / PAGE_SIZE + 1;
                formView.getModel().setValue("totalpage", totalpage);
                pageCache.put("totalpage", String.valueOf(totalpage));
            }

            int totalPage = (int) formView.getModel().getValue("totalpage");
            // The next-page button is disabled on the last page; with a single page, both buttons
            // end up disabled.
            formView.setEnable(current != totalPage, "nextpage");
            boolean allPersonIdsIsNotEmpty = allPersonIds.size() > 0;
            // The pager only shows when there is more than one page of people.
            formView.setVisible(allPersonIds.size() > PAGE_SIZE, "pagingflex");
            formView.setVisible(allPersonIdsIsNotEmpty, "totalcadres");
            if (allPersonIdsIsNotEmpty) {
                // This map is keyed by employee ID, so the cards follow its iteration order rather
                // than the order of the cached ID list.
                Map<Long, Map<String, Object>> personInfoMap = new HashMap<>(16);
                // Page 2 takes indices 10 to 20; toIndex is capped at the list size, so the last
                // page may be short, e.g. 23 people give indices 20 to 23 on page 3.
                int fromIndex = (current - 1) * PAGE_SIZE;
                fromIndex = fromIndex < 0 ? 0 : fromIndex;
                int toIndex = current * PAGE_SIZE;
                toIndex = toIndex > allPersonIds.size() ? allPersonIds.size() : toIndex;
                List<Long> personIds = allPersonIds.subList(fromIndex, toIndex);

                Map<Long, DynamicObject> idEmpMap = HRPIEmployeeRepository.queryEmployeesById("id,name,empnumber,headsculpture,age,gender",
                        personIds);
                Map<Long, DynamicObject> empIdPerSerLenMap = EmployeeAttachRepository.queryBatchPerSerLenByEmpIds("employee.id," +
                        "comserviceyear,socialworkage", personIds);
                // Only employees returned by the employee query get a card; a missing
                // service-length row gives zeros rather than dropping the person.
                idEmpMap.forEach((empId, emp) -> {
                    Map<String, Object> rltMap = new HashMap<>(16);
                    DynamicObject perSerLenDy = empIdPerSerLenMap.get(empId);
                    String serviceLengthStr = "0";
                    if (perSerLenDy != null) {
                        if (perSerLenDy.get("comserviceyear") != null) {
                            serviceLengthStr = String.valueOf(perSerLenDy.get("comserviceyear"));
                        }
                    }
                    String socialWorkAgeStr = "0";
                    if (perSerLenDy != null) {
                        if (perSerLenDy.get("socialworkage") != null) {
                            socialWorkAgeStr = String.valueOf(perSerLenDy.get("socialworkage"));
                        }
                    }
                    // Both lengths are rounded half-up to one decimal here, e.g. 3.46 becomes 3.5,
                    // and a missing value becomes 0.0.
                    BigDecimal serviceLengthValue = new BigDecimal(serviceLengthStr).setScale(1, RoundingMode.HALF_UP);
                    BigDecimal socialWorkAgeValue = new BigDecimal(socialWorkAgeStr).setScale(1, RoundingMode.HALF_UP);
                    rltMap.put("servicelength", serviceLengthValue);
                    rltMap.put("socialServiceLen", socialWorkAgeValue);
                    rltMap.put("person.id", empId);
                    Long genderId = emp.getLong("gender");
                    Object age = emp.get("age");
                    rltMap.put("gender.id", genderId);
                    rltMap.put("age", age);
                    personInfoMap.put(empId, rltMap);
                });

                // Job relations keyed by person ID supply the job level and grade shown on each
                // card.
                Map<Long, DynamicObject> empJobRelInfo = brewBillApplicationService.getEmpJobRelGroupByPersonId(personIds);
                List<Map<String, Object>> personCardInfoList = new ArrayList<>(personInfoMap.values());
                List<Map<String, Object>> positionPersonInfo = getPositionCardPersonInfo(personCardInfoList, empJobRelInfo);
                setPositionPersonCardEntry(positionPersonInfo, plugin);
            } else {
                IDataModel model = formView.getModel();
                model.deleteEntryData("pospersonentry");
                formView.updateView("pospersonentry");
            }
        }
    }

    /**
     * 设置岗位人员卡片分录
     *
     * @param positionCardPersonInfo 岗位卡片人员信息
     * @param plugin                 plugin
     */
    private void setPositionPersonCardEntry(List<Map<String, Object>> positionCardPersonInfo, AbstractFormPlugin plugin) {
        IDataModel model = plugin.getView().getModel();
        // Existing rows are always cleared first, so an empty input leaves the entry empty.
        model.deleteEntryData("pospersonentry");
        model.updateCache();
        int size = positionCardPersonInfo.size();
        if (size <= 0) {
            return;
        }
        CardEntry cardEntry = plugin.getControl("pospersonentry");
        // All rows are created in one batch, and their values are written between beginInit and
        // endInit; entryIndex[i] maps the i-th person to its new row.
        model.beginInit();
        int[] entryIndex = model.batchCreateNewEntryRow("pospersonentry", size);
        for (int i = 0; i < size; i++) {
            Map<String, Object> personInfo = positionCardPersonInfo.get(i);

            Long personId = (Long) personInfo.get("card_person");
            String age = (String) personInfo.get("card_age");
            Long genderId = (Long) personInfo.get("card_gender");
            // card_servicelen carries the social work age and card_entservicelen carries the
            // company service years, as getPositionCardPersonInfo sets them.
            String serviceLen = (String) personInfo.get("card_servicelen");
            String entServiceLen = (String) personInfo.get("card_entservicelen");
            String jobLevelInfo = (String) personInfo.get("card_joblevel");

            model.setValue("posperson", personId, entryIndex[i]);
            model.setValue("posperage", age, entryIndex[i]);
            model.setValue("pospergender", genderId, entryIndex[i]);
            model.setValue("posperservicelen", serviceLen, entryIndex[i]);
            model.setValue("posperentservicelen", entServiceLen, entryIndex[i]);
            // When the level/grade text is empty, the job-level field is left unset on that row.
            if (HRStringUtils.isNotEmpty(jobLevelInfo)) {
                model.setValue("posperjoblevel", jobLevelInfo, entryIndex[i]);
            }

        }
        plugin.getView().updateView("pospersonentry");
        model.endInit();
    }

    /**
     * 获取标准岗位人员信息
     *
     * @param personInfoList 标准岗位人员
     * @param empJobRelInfo  人员任职数据
     * @return 标准岗位人员信息
     */
    private List<Map<String, Object>> getPositionCardPersonInfo(List<Map<String, Object>> personInfoList,
                                                                Map<Long, DynamicObject> empJobRelInfo) {
        // Converts the raw per-person maps into the card_* keys that setPositionPersonCardEntry
        // reads, formatting the numbers as text.
        List<Map<String, Object>> positionPersonInfoList = new ArrayList<>(personInfoList.size());
        for (Map<String, Object> personInfo : personInfoList) {
            Map<String, Object> personInfoMap = new HashMap(16);
            Long personId = (Long) personInfo.get("person.id");
            personInfoMap.put("card_person", personId);
            // A missing or empty age is shown as "0".
            Object age = HRObjectUtils.isEmpty(personInfo.get("age")) ? 0 : personInfo.get("age");
            personInfoMap.put("card_age", String.valueOf(age));
            personInfoMap.put("card_gender", personInfo.get("gender.id"));
            // The values already have one decimal, so rounding up to one decimal leaves them
            // unchanged; stripping trailing zeros then prints 4.0 as "4" and 3.5 as "3.5".
            String socialServiceLen = personInfo.get("socialServiceLen") == null ? "0" :
                    ((BigDecimal) personInfo.get("socialServiceLen")).setScale(1, RoundingMode.UP).stripTrailingZeros().toPlainString();
            personInfoMap.put("card_servicelen", socialServiceLen);
            String serviceLength = personInfo.get("servicelength") == null ? "0" :
                    ((BigDecimal) personInfo.get("servicelength")).setScale(1, RoundingMode.UP).stripTrailingZeros().toPlainString();
            personInfoMap.put("card_entservicelen", serviceLength);
            // Level and grade names are joined with a dot only when both are present, e.g. "L3"
            // and "G2" give "L3.G2". If either is empty the other stands alone, and with no job
            // relation the text stays empty.
            StringBuilder jobLevelInfo = new StringBuilder();
            DynamicObject empJobRel = empJobRelInfo.get(personId);
            if (empJobRel != null) {
                String jobLevel = empJobRel.getString("joblevel.name") == null ? "" : empJobRel.getString("joblevel.name");
                jobLevelInfo.append(jobLevel);
                String jobGrade = empJobRel.getString("jobgrade.name") == null ? "" : empJobRel.getString("jobgrade.name");
                if (HRStringUtils.isNotEmpty(jobLevelInfo.toString()) && HRStringUtils.isNotEmpty(jobGrade)) {
                    jobLevelInfo.append(".").append(jobGrade);
                } else {
                    jobLevelInfo.append(jobGrade);
                }
            }
            personInfoMap.put("card_joblevel", jobLevelInfo.toString());
            positionPersonInfoList.add(personInfoMap);
        }
        return positionPersonInfoList;
    }

}
