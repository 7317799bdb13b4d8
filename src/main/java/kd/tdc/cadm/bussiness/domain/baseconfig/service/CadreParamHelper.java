/*
 * Reads the cadre management parameters: whether cadre management (履历管理) is open, from the hbss
 * application parameter "isopencadm" of the root organization (functional view "15").
 */
package kd.tdc.cadm.bussiness.domain.baseconfig.service;

import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tdc.tdcs.bussiness.infrastructure.client.org.IBizOrgUnitService;

public class CadreParamHelper {

    public boolean getOpenCadm() {
        AppParam appParam = new AppParam(AppMetadataCache.getAppInfo("hbss").getId(), "15",
            IBizOrgUnitService.getInstance().getRootOrgId(), 0L);
        return "1".equals(SystemParamServiceHelper.loadAppParameterFromCache(appParam, "isopencadm"));
    }
}
