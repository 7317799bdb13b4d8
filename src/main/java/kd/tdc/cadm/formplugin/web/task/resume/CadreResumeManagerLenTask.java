/*
 * Recomputes the management-post service length on cadre resume records, as a scheduled task. It
 * loads the records that need updating and indexes them by employee id. It then fetches each
 * employee's position-organization relations from hrpi_empposorgrel in chunks, keeps only
 * management posts and groups them per person. The length for each employee is derived and written
 * back along with modifier fields. The records are finally saved in batches of at most
 * MAX_SAVE_SIZE.
 */
package kd.tdc.cadm.formplugin.web.task.resume;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.tdc.cadm.bussiness.application.external.ExternalDataService;
import kd.tdc.cadm.bussiness.application.service.CadreResumeApplicationService;
import kd.tdc.cadm.formplugin.web.formservice.CadreResumeCommonService;

/**
 * 干部履历--计算管理岗位任职年限定时器
 */
public class CadreResumeManagerLenTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(CadreResumeManagerLenTask.class);
    /**
     * 批量执行每批次上限
     */
    private static final int MAX_SAVE_SIZE = 2000;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        final CadreResumeApplicationService CADRE_RESUME_APPLICATION_SERVICE = new CadreResumeApplicationService();
        DynamicObject[] dynamicObjects = CADRE_RESUME_APPLICATION_SERVICE.getNeedUpdateManagerLenData();
        // A null or empty result ends the run with no queries and no saves.
        if (null != dynamicObjects && dynamicObjects.length != 0) {
            executeServiceLen(dynamicObjects);
        }
    }

    /**
     * 计算管理岗位任职年限
     *
     * @param dynamicObjects DynamicObject
     */
    private void executeServiceLen(DynamicObject[] dynamicObjects) {
        final CadreResumeCommonService CADRE_RESUME_COMMON_SERVICE = new CadreResumeCommonService();
        final CadreResumeApplicationService CADRE_RESUME_APPLICATION_SERVICE = new CadreResumeApplicationService();

        // When two records share an employee id, the merge function keeps the first, so only that
        // record is updated in the loop below.
        Map<Long, DynamicObject> personDynamicMap = Arrays.stream(dynamicObjects)
                .collect(Collectors.toMap(p -> p.getLong("employee.id"), Function.identity(), (v1, v2) -> v1));
        List<Long> empIds = Lists.newArrayList(personDynamicMap.keySet());
        // Holds the management-post relations per employee, merged across all query chunks.
        Map<Long, List<Map<String, Object>>> empMap = Maps.newConcurrentMap();
        int len = empIds.size();
        List<Map<String, Object>> empPosList;
        List<Map<String, Object>> managerEmpPosList;
        // 如果需要计算的人员信息大于批量执行上限，则切割后分类查询，避免无法查询的情况
        if (len > MAX_SAVE_SIZE) {
            // Ceiling division gives the chunk count: 4500 ids give (4500 + 1999) / 2000 = 3
            // queries, over ids 0–2000, 2000–4000 and 4000–4500.
            int num = (len + MAX_SAVE_SIZE - 1) / MAX_SAVE_SIZE;
            for (int i = 0; i < num; i++) {
                int fromIndex = i * MAX_SAVE_SIZE;
                // Math.min clips the last chunk to the list size, so subList never runs past the
                // end.
                int toIndex = Math.min((i + 1) * MAX_SAVE_SIZE, len);
                List<Long> newList = empIds.subList(fromIndex, toIndex);
                QFilter qFilter = new QFilter("employee", "in", newList);
                // 自有人员任职经历--维表
                empPosList = ExternalDataService.getHrpiCommonInfoByFilter(null, qFilter,
                        "hrpi_empposorgrel", null);
                // 过滤管理岗
                managerEmpPosList = ExternalDataService.filterManagerEmpPos(empPosList);
                empMap.putAll(CADRE_RESUME_COMMON_SERVICE.toPersonMap(managerEmpPosList));
            }
        } else {
            QFilter qFilter = new QFilter("employee", "in", empIds);
            // 自有人员任职经历--维表
            empPosList = ExternalDataService.getHrpiCommonInfoByFilter(null, qFilter,
                    "hrpi_empposorgrel", null);
            // 过滤管理岗
            empMap.putAll(CADRE_RESUME_COMMON_SERVICE.toPersonMap(ExternalDataService.filterManagerEmpPos(empPosList)));
        }
        Date now = new Date();
        empIds.forEach(personId -> {
            List<Map<String, Object>> maps = empMap.get(personId);
            DynamicObject dynamicObject = personDynamicMap.get(personId);
            // maps is null for an employee with no entry in empMap; what length results then is
            // decided by setMainPostServiceLen.
            BigDecimal bigDecimal = CADRE_RESUME_COMMON_SERVICE.setMainPostServiceLen(maps);
            dynamicObject.set("manpostservicelen", bigDecimal);
            // The modifier and time stamps are written only for records not flagged usersaved; the
            // service length itself is set either way.
            if (!dynamicObject.getBoolean("usersaved")) {
                // The user id comes from the thread's current request context, not from the
                // context passed to execute.
                long currUserId = RequestContext.get().getCurrUserId();
                dynamicObject.set("modifier", currUserId);
                dynamicObject.set("modifytime", now);
                dynamicObject.set("businessupdatetime", now);
            }
        });
        int length = dynamicObjects.length;
        // 数据量大于2000时执行切割保存
        if (length > MAX_SAVE_SIZE) {
            // Uses the same chunking as the query: 2000 records save in one call, 2001 records in
            // two calls of 2000 and 1.
            int num = (length + MAX_SAVE_SIZE - 1) / MAX_SAVE_SIZE;
            List<DynamicObject> resultList = Arrays.asList(dynamicObjects);
            for (int i = 0; i < num; i++) {
                int fromIndex = i * MAX_SAVE_SIZE;
                int toIndex = Math.min((i + 1) * MAX_SAVE_SIZE, length);
                CADRE_RESUME_APPLICATION_SERVICE.commonBatchSave(
                        resultList.subList(fromIndex, toIndex).toArray(new DynamicObject[0]));
            }
        } else {
            CADRE_RESUME_APPLICATION_SERVICE.commonBatchSave(dynamicObjects);
        }
    }
}
