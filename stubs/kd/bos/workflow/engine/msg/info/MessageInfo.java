/*
 * Stand-in for the host platform's message: receivers, the link it opens, the bill it is about and
 * the message template it is built from.
 */
package kd.bos.workflow.engine.msg.info;

import java.util.ArrayList;
import java.util.List;

public class MessageInfo {

    private List<Long> userIds = new ArrayList<>();
    private String contentUrl;
    private String entityNumber;
    private Long bizDataId;
    private String tplScene;
    private String tag;

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }

    public String getTplScene() {
        return tplScene;
    }

    public void setTplScene(String tplScene) {
        this.tplScene = tplScene;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
