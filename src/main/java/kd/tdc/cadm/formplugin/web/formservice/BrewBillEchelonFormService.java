/*
 * Builds a ranked list of successors for a brew bill's position or job. The stateless methods
 * chain together. First, key positions are matched by position or job. Next, they are narrowed to
 * the admin orgs the current user may view. Then successors targeting those positions are queried,
 * filtered by status, selected entries and a configured readiness list. Finally, the successors
 * are ordered by readiness index and effective time. Any empty or unmatched step returns an empty
 * list rather than null.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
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
 * 酝酿面板-生成酝酿梯队 的逻辑服务类
 */
public class BrewBillEchelonFormService {

	/**  接续目标岗位 实体标识  tdcs_sucptarget*/
	private static final String ENTITY_KEY_POSITION = "tdcs_sucptarget";
	/**  接续对象库 实体标识  sucp_successor*/
	private static final String ENTITY_SUCCESSOR = "sucp_successor";
	/**  查看权限 权限项ID */
	private static final String VIEW_PERM_ITEM_ID = "47150e89000000ac";

	/**
	 * 根据当前酝酿单的“酝酿岗位”“酝酿职务”筛选【接续目标岗位】
	 * 筛选条件：
	 *  1）酝酿岗位/职务和关键岗位管理中的任务内容一致；
	 *  2）属于当前版本且在使用中的酝酿任务，忽略时间限制；
	 *  3）"任务内容"是酝酿岗位，则由对应岗位去匹配任务内容，如果任务内容是酝酿职务，则由对应职务去匹配任务内容；
	 *
	 * @param brewPositionId 酝酿岗位ID
	 * @param brewJobId 酝酿职务ID
	 * @return list 接续目标岗位
	 */
	public List<DynamicObject> matchKeyPositions(Long brewPositionId, Long brewJobId) {

		// Only enabled, current-version key positions are searched, with no date restriction.
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("enable", "=", "1"));
		filters.add(new QFilter("iscurrentversion", "=", "1"));

		// Position takes precedence: when both ids are given, the job is ignored. A zero id counts
		// as missing, just like null.
		if (brewPositionId != null && brewPositionId != 0L) {
			// 匹配岗位任务
			filters.add(new QFilter("mulpos.fbasedataid.id", "=", brewPositionId));
		} else if (brewJobId != null && brewJobId != 0L) {
			// 匹配职务任务
			filters.add(new QFilter("muljob.fbasedataid.id", "=", brewJobId));
		} else {
			// 岗位和职务都没有，无法匹配
			return Collections.emptyList();
		}

		// adminorg.id is selected so that filterPermittedKeyPositions can read the org without a
		// second query.
		DynamicObjectCollection keyPosColl = QueryServiceHelper.query(ENTITY_KEY_POSITION, "id,name,adminorg,adminorg.id",
				filters.toArray(new QFilter[0]), null);
		if (CollectionUtils.isEmpty(keyPosColl)) {
			return Collections.emptyList();
		}
		return keyPosColl.stream().collect(Collectors.toList());
	}

	/**
	 * 根据接续目标岗位对应的组织，判断当前用户有无权限查看
	 * @param keyPositions 接续目标岗位
	 * @param appId 应用ID
	 * @return list 有权查看的接续目标岗位
	 */
	public List<DynamicObject> filterPermittedKeyPositions(List<DynamicObject> keyPositions, String appId) {

		long currUserId = RequestContext.get().getCurrUserId();
		// Superusers, and users with permission on all orgs, get the input list back unchanged.
		if (PermissionServiceHelper.isSuperUser(currUserId)) {
			return keyPositions;
		}

		// Visible orgs are looked up for the key-position entity and the view permission item
		// under the given appId.
		HasPermOrgResult permOrgResult= PermissionServiceHelper.getAllPermOrgs(currUserId,
				"34", appId, ENTITY_KEY_POSITION, VIEW_PERM_ITEM_ID);

		if (permOrgResult.hasAllOrgPerm()){
			return keyPositions;
		}

		List<Long> permOrgIds = permOrgResult.getHasPermOrgs();
		// No permitted orgs means nothing is visible.
		if (CollectionUtils.isEmpty(permOrgIds)) {
			return Collections.emptyList();
		}

		// Rows with no admin org (id 0) are always dropped here. Example: permitted orgs 100 and
		// 200, and positions with adminorg 100, 300 and 0: only the first is kept.
		return keyPositions.stream().filter(kp -> {
			long adminOrgId = kp.getLong("adminorg.id");
			return adminOrgId != 0L && permOrgIds.contains(adminOrgId);
		}).collect(Collectors.toList());
	}

	/**
	 * 根据预筛选的目标岗位ID 查询接续人选
	 * @param targetIds 目标岗位ID
	 * @return list 符合条件的接续人
	 */
	public List<DynamicObject> querySuccessors(List<Long> targetIds) {

		// A null or empty target list returns before the parameter lookup or the query.
		if (CollectionUtils.isEmpty(targetIds)) {
			return Collections.emptyList();
		}

		// 限制接续对象状态（successorstatus = 10）
		QFilter onJobFilter = new QFilter("successorstatus", "=", "10");
		// 限制目标岗位范围
		QFilter targetFilter = new QFilter("entryentity.targetpos", "in", targetIds);
		// 限制候选人适用范围为：有效
		QFilter activeFilter = new QFilter("entryentity.itemchoosed", "=", "1");

		List<QFilter> filters = new ArrayList<>();
		filters.add(onJobFilter);
		filters.add(targetFilter);
		filters.add(activeFilter);

		// 限制接续人选的就绪程度为参数中配置的就绪程度
		CadreParamHelper paramHelper = new CadreParamHelper();
		Object readyParam = paramHelper.getCadmParam("ready");
		// If the readiness parameter is unset or yields no ids, the result is empty rather than
		// unfiltered by readiness.
		List<Long> readyIds = extractMultiBaseDataIds(readyParam);
		if (CollectionUtils.isEmpty(readyIds)) {
			return  Collections.emptyList();
		}

		// The readiness filter is added last because it depends on the parameter lookup above.
		filters.add(new QFilter("entryentity.ready", "in", readyIds));
		// 查询字段： 人选
		DynamicObjectCollection successorColl = QueryServiceHelper.query(ENTITY_SUCCESSOR, "id,employee,employee.name,employee.headsculpture," +
						"entryentity.targetpos,entryentity.targetpos.id,entryentity.ready,entryentity.ready.id,entryentity.ready.name,entryentity.ready.index,entryentity.effectivetime",
				filters.toArray(new QFilter[0]), null);
		if (CollectionUtils.isEmpty(successorColl)) {
			return Collections.emptyList();
		}
		return new ArrayList<>(successorColl);
	}

	/**
	 * 按就绪程度序号升序分组（序号为0的排最后），组内按生效时间升序排列，无生效时间的排最后
	 */
	public List<DynamicObject> sortSuccessors(List<DynamicObject> successors) {
		// A readiness index of 0 maps to Integer.MAX_VALUE, so unranked rows sort last. Example:
		// indices 2, 0 and 1 give group order 1, 2, 0.
		Map<Integer, List<DynamicObject>> grouped = successors.stream()
				.collect(Collectors.groupingBy(dy -> {
					int readyIndex = dy.getInt("entryentity.ready.index");
					return readyIndex == 0 ? Integer.MAX_VALUE : readyIndex;
				}));

		List<DynamicObject> result = new ArrayList<>();

		// groupingBy gives no key order, so the keys are sorted explicitly before the groups are
		// concatenated.
		List<Integer> sortedIndices = new ArrayList<>(grouped.keySet());
		Collections.sort(sortedIndices);

		for (Integer index : sortedIndices) {
			List<DynamicObject> list = grouped.get(index);
			// Each group is sorted in place by ascending effective time, with null times after all
			// dated rows. Example: times null, 2020 and 2019 sort as 2019, 2020, null.
			list.sort((a, b) -> {
				Date timeA = a.getDate("entryentity.effectivetime");
				Date timeB = b.getDate("entryentity.effectivetime");

				if (timeA == null && timeB == null) return 0;
				if (timeA == null) return 1;
				if (timeB == null) return -1;

				return timeA.compareTo(timeB);
			});

			result.addAll(list);
		}

		return result;
	}

	/**
	 * Expects a list of maps, each holding an "fbasedataid" map with an "id". Items of any other
	 * shape are skipped, and a non-list value gives an empty list.
	 */
	private List<Long> extractMultiBaseDataIds(Object paramValue) {
		if (paramValue == null) {
			return Collections.emptyList();
		}

		if (paramValue instanceof List<?>) {
			List<?> list = (List<?>) paramValue;
			// 判空
			if (list.isEmpty()) {
				return Collections.emptyList();
			}

			// 提取所有ID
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
