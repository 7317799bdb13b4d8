/*
 * Default implementation of IHRCommonFilterService: the versioned org, position and job references
 * of the cadm appointment bills, whose list filters must compare on boid.
 */
package kd.tdc.cadm.bussiness.application.service.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.Sets;

import kd.tdc.cadm.bussiness.application.service.IHRCommonFilterService;

public class HRCommonFilterServiceExtendServiceImpl implements IHRCommonFilterService {

    @Override
    public Map<String, Set<String>> hisFieldsMap() {
        Set<String> hisFields = Sets.newHashSet("adminorg.id", "position.id", "job.id");
        Map<String, Set<String>> fieldsMap = new HashMap<>(16);
        for (String formId : new String[]{"cadm_nominatebill", "cadm_dismissbill", "cadm_brewbill", "cadm_tenure"}) {
            fieldsMap.put(formId, hisFields);
        }
        return fieldsMap;
    }
}
