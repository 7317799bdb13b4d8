/*
 * Supplies data for recommending people into talent pools from a brew bill.
 * queryPermittedTalentPools narrows the enabled pools to those named in the recommendintopool
 * parameter, then to those the current user may view. queryReserveTalents lists the in-pool
 * reserve talents of the chosen pools that also match the targetcompetency and currmatchdegree
 * parameters. Both read multi-value parameters through extractMultiBaseDataIds, and an empty
 * parameter gives an empty result rather than no filtering.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tdc.cadm.bussiness.domain.baseconfig.service.CadreParamHelper;

/**
 * 酝酿单-推荐人才入库服务
 */
public class BrewBillTalentPoolFormService {

    private static final String ENTITY_TALENT_POOL = "tdcs_talentpool";
    private static final String ENTITY_RESERVE_TALENT = "tdcs_reservetalent";
    private static final String VIEW_PERM_ITEM_ID = "47150e89000000ac";

    /**
     * 查询有权限的人才池
     *
     * @param appId 应用ID
     * @return 人才池列表
     */
    public List<DynamicObject> queryPermittedTalentPools(String appId) {
        CadreParamHelper paramHelper = new CadreParamHelper();
        // recommendintopool is the parameter listing which pools may receive recommendations.
        Object recommendIntoPool = paramHelper.getCadmParam("recommendintopool");

        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("enable", "=", "1"));

        // 关联推荐人才入库人才池参数
        List<Long> poolParamIds = extractMultiBaseDataIds(recommendIntoPool);
        // With no pools configured nothing is offered, rather than every enabled pool.
        if (CollectionUtils.isEmpty(poolParamIds)) {
            return Collections.emptyList();
        }
        filters.add(new QFilter("id", "in", poolParamIds));

        DynamicObjectCollection poolColl = QueryServiceHelper.query(ENTITY_TALENT_POOL,
                "id,name,adminorg,adminorg.id", filters.toArray(new QFilter[0]), null);
        if (CollectionUtils.isEmpty(poolColl)) {
            return Collections.emptyList();
        }

        // 过滤有权限的人才池
        List<DynamicObject> poolList = new ArrayList<>(poolColl);
        long currUserId = RequestContext.get().getCurrUserId();
        // Super users, and below them users with permission on all organizations, see every
        // configured pool without the organization check.
        if (PermissionServiceHelper.isSuperUser(currUserId)) {
            return poolList;
        }

        HasPermOrgResult permOrgResult = PermissionServiceHelper.getAllPermOrgs(currUserId, "34", appId,
                ENTITY_TALENT_POOL, VIEW_PERM_ITEM_ID);
        if (permOrgResult.hasAllOrgPerm()) {
            return poolList;
        }

        List<Long> permOrgIds = permOrgResult.getHasPermOrgs();
        if (CollectionUtils.isEmpty(permOrgIds)) {
            return Collections.emptyList();
        }

        // Otherwise a pool is kept only when its admin organization is set (non-zero ID) and is
        // among the user's permitted organizations.
        return poolList.stream().filter(pool -> {
            long adminOrgId = pool.getLong("adminorg.id");
            return adminOrgId != 0 && permOrgIds.contains(adminOrgId);
        }).collect(Collectors.toList());
    }

    /**
     * 根据人才池和参数条件查询储备人才
     *
     * @param poolIds 人才池ID列表
     * @return 储备人才列表
     */
    public List<DynamicObject> queryReserveTalents(List<Long> poolIds) {
        // No chosen pools means no talents, and the parameters are not read at all.
        if (CollectionUtils.isEmpty(poolIds)) {
            return Collections.emptyList();
        }

        CadreParamHelper paramHelper = new CadreParamHelper();
        Object targetCompetency = paramHelper.getCadmParam("targetcompetency");
        Object currmatchdegree = paramHelper.getCadmParam("currmatchdegree");

        List<QFilter> filters = new ArrayList<>();
        // 基础条件
        filters.add(new QFilter("talentpool", "in", poolIds));
        filters.add(new QFilter("inpoolstatus", "=", "10"));
        filters.add(new QFilter("enable", "=", "1"));

        // 参数筛选：目标岗位匹配度
        List<Long> competencyIds = extractMultiBaseDataIds(targetCompetency);
        // Every parameter filter is required: if either the target-competency or the current-match
        // parameter is empty, the method returns an empty list instead of dropping that filter.
        if (CollectionUtils.isEmpty(competencyIds)) {
            return Collections.emptyList();
        }
        filters.add(new QFilter("targetcompetency", "in", competencyIds));

        // 参数筛选：与现状职岗位的匹配度
        List<Long> matchDegreeIds = extractMultiBaseDataIds(currmatchdegree);
        if (CollectionUtils.isEmpty(matchDegreeIds)) {
            return Collections.emptyList();
        }
        filters.add(new QFilter("currmatchdegree", "in", matchDegreeIds));

        // Results are ordered by pool name, then by target competency name.
        DynamicObjectCollection talentColl = QueryServiceHelper.query(ENTITY_RESERVE_TALENT,
                "id,employee,employee.name,talentpool,talentpool.id,talentpool.name,"
                        + "targetcompetency,targetcompetency.name",
                filters.toArray(new QFilter[0]),
                "talentpool.name,targetcompetency.name");
        if (CollectionUtils.isEmpty(talentColl)) {
            return Collections.emptyList();
        }

        return new ArrayList<>(talentColl);
    }

    /**
     * 提取多基础资料字段的值ID列表
     *
     * @param paramValue 参数值
     * @return 值ID列表
     */
    private List<Long> extractMultiBaseDataIds(Object paramValue) {
        // The parameter is expected as a list of maps whose "fbasedataid" entry is itself a map
        // holding a Long "id". Items of any other shape are skipped, and a value that is not a
        // list gives an empty list; e.g. [{fbasedataid:{id:5}}, {fbasedataid:null}] gives [5].
        if (paramValue == null) {
            return Collections.emptyList();
        }

        if (paramValue instanceof List) {
            List<?> list = (List<?>) paramValue;
            if (list.isEmpty()) {
                return Collections.emptyList();
            }
            List<Long> ids = new ArrayList<>();
            for (Object item : list) {
                if (item instanceof Map) {
                    Map<String, Object> map = (Map<String, Object>) item;
                    Object idVal = map.get("fbasedataid");
                    if (idVal instanceof Map) {
                        Map<String, Object> idValMap = (Map<String, Object>) idVal;
                        ids.add((Long) idValMap.get("id"));
                    }
                }
            }
            return ids;
        }

        return Collections.emptyList();
    }
}
