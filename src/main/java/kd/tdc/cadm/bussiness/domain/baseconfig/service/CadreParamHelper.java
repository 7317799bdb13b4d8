/*
 * Reads the cadre app's (cadm) parameters, kept at the root org: switches such as isechelon and
 * talentpool, and multi-value settings such as ready, recommendintopool, targetcompetency and
 * currmatchdegree.
 */
package kd.tdc.cadm.bussiness.domain.baseconfig.service;

import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tdc.tdcs.bussiness.infrastructure.client.org.IBizOrgUnitService;

public class CadreParamHelper {

    /** The app's code. */
    private static final String APP_CADM = "cadm";

    /** The view type of the functional org under which the app parameters are kept. */
    private static final String FUNCTIONAL_ORG = "15";

    /**
     * 查询干部应用参数
     *
     * @param paramKey 参数标识
     * @return 参数值，未设置时为null
     */
    public Object getCadmParam(String paramKey) {
        String appId = AppMetadataCache.getAppInfo(APP_CADM).getId();
        AppParam appParam = new AppParam(appId, FUNCTIONAL_ORG, IBizOrgUnitService.getInstance().getRootOrgId(), 0L);
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, paramKey);
    }

    public boolean getOpenCadm() {
        AppParam appParam = new AppParam(AppMetadataCache.getAppInfo("hbss").getId(), FUNCTIONAL_ORG,
            IBizOrgUnitService.getInstance().getRootOrgId(), 0L);
        return "1".equals(SystemParamServiceHelper.loadAppParameterFromCache(appParam, "isopencadm"));
    }
}
