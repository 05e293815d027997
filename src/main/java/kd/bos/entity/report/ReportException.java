/*
 * Serializable carrier for a report pop-up, holding a display style and the text to show; it is a
 * plain value object, not a Throwable, so it is passed around rather than thrown.
 */
package kd.bos.entity.report;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

/**
 * 报表弹框异常信息
 */
@SdkPublic
public class ReportException implements Serializable {
    private ShowType showType;
    private String content;

    public ReportException(ShowType showType, String content) {
        this.showType = showType;
        this.content = content;
    }

    public ReportException() {

    }

    public ShowType getShowType() {
        return showType;
    }

    public String getContent() {
        return content;
    }

    /**
     * Each style carries a fixed numeric code from 1 to 4, exposed by getType.
     */
    public static enum ShowType {
        SHOW_NOTIFICATION_MSG(1), SHOW_ERROR_MESSAGE(2), SHOW_MESSAGE(3), SHOW_TIP_NOTIFICATION(4);

        private int type;

        private ShowType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }
}
