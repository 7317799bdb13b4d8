/*
 * Post statuses of a cadre resume (cadm_resume.poststatus): in post while any of the cadre's
 * tenure records is not LEAVE, left otherwise. The list sorts on the number, in post first.
 */
package kd.tdc.cadm.common.enums.resume;

import kd.bos.dataentity.resource.ResManager;

public enum CadreResumeStatusEnum {
    IN_WORK("1", "在职"),
    LEAVE("2", "离职");

    private final String number;
    private final String name;

    CadreResumeStatusEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return ResManager.loadKDString(name, "CadreResumeStatusEnum_" + ordinal(), "tdc-cadm-common");
    }
}
