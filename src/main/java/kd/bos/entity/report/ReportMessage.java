/*
 * Serializable carrier for a report pop-up with a display style, body text and an optional title;
 * the no-argument constructor leaves all three null, and nothing changes them after construction.
 */
package kd.bos.entity.report;

import java.io.Serializable;

public class ReportMessage implements Serializable {
    private static final long serialVersionUID = -1863228802182281218L;
    private ShowType showType;
    private String content;
    private String title;

    public ReportMessage() {
    }

    /**
     * 有标题的弹框信息
     */
    public ReportMessage(ShowType showType, String content, String title) {
        this.showType = showType;
        this.content = content;
        this.title = title;
    }

    public ShowType getShowType() {
        return showType;
    }

    public String getContent() {
        return content;
    }

    public String getTitle() {
        return title;
    }

    /**
     * getType exposes a fixed code from 1 to 4 for each style, separate from its constant name.
     */
    public static enum ShowType {
        /**
         * 错误通知信息
         */
        SHOW_ERROR_NOTIFICATION(1),
        /**
         * 错误弹出信息
         */
        SHOW_ERROR_MESSAGE(2),
        /**
         * 普通弹出信息
         */
        SHOW_MESSAGE(3),
        /**
         * 操作成功提示信息
         */
        SHOW_TIP_NOTIFICATION(4);

        private int type;

        private ShowType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }
}
