/*
 * A serializable tree node for page anchors: each node holds a target id, a caption, an optional
 * badge and child nodes of the same type, so nested lists describe an anchor tree. The Target,
 * Caption and Items getters carry property names for serialization.
 */
package kd.bos.entity;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.sdk.annotation.SdkPublic;

/**
 * Description: 锚点数据结构
 */
@SdkPublic
public class AnchorItems implements Serializable {
    private static final long serialVersionUID = -4601519261627596728L;
    private String target;
    private String caption;
    private BadgeInfo badge;
    private List<AnchorItems> items;

    public AnchorItems() {}

    public AnchorItems(String targetId, String caption, List<AnchorItems> items){
        this.target = targetId;
        this.caption = caption;
        // A null list leaves items null rather than an empty list, so readers of getItems must
        // handle null.
        if (items != null){
            this.items = items;
        }
    }

    public AnchorItems(String targetId, String caption, List<AnchorItems> items, BadgeInfo badgeInfo) {
        this(targetId, caption, items);
        // Reuses the three-argument constructor, then adds the badge.
        this.badge =  badgeInfo;
    }

    @SimplePropertyAttribute(name = "Target")
    public String getTarget() {
        return target;
    }
    public void setTarget(String target) {
        this.target = target;
    }

    @SimplePropertyAttribute(name = "Caption")
    public String getCaption() {
        return caption;
    }
    public void setCaption(String caption) {
        this.caption = caption;
    }

    @SimplePropertyAttribute(name = "Items")
    public List<AnchorItems> getItems() {
        return items;
    }
    public void setItems(List<AnchorItems> items) {
        this.items = items;
    }

    /**
     * Unlike the other getters, this one has no SimplePropertyAttribute.
     */
    public BadgeInfo getBadge() {
        return badge;
    }

    public void setBadge(BadgeInfo badge) {
        this.badge = badge;
    }
}
