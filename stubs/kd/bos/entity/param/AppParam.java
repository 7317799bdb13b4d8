/*
 * Stand-in for the host platform's application parameter key: app, view type, org, account book.
 */
package kd.bos.entity.param;

public class AppParam {

    private final String appId;
    private final String viewType;
    private final Long orgId;
    private final Long actBookId;

    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
        this.actBookId = actBookId;
    }

    public String getAppId() {
        return appId;
    }

    public String getViewType() {
        return viewType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getActBookId() {
        return actBookId;
    }
}
