/*
 * Holds a tree node as three strings: its own id, its parent's id and its display text, with plain
 * accessors and no checks.
 */
package kd.bos.entity.tree;

/**
 * A node of a tree: its id, its parent's id and its text.
 */
public class TreeNode {
    private String id;
    private String parentid;
    private String text;

    public TreeNode() {
    }

    /**
     * The parent id comes before the node's own id, so swapped arguments would silently invert the
     * link.
     */
    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
