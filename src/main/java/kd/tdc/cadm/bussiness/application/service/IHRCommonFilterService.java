/*
 * Extension point of the cadm lists' common filter: which fields of each bill form are history
 * (versioned) references, whose list filters compare on boid instead of id.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.Map;
import java.util.Set;

public interface IHRCommonFilterService {

    /**
     * 历史字段：单据标识 -> 字段（"xxx.id"）
     */
    Map<String, Set<String>> hisFieldsMap();
}
