package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of report columns, which may hold groups in turn.
 */
public class ReportColumnGroup extends AbstractReportColumn {
    private static final long serialVersionUID = 1L;
    private List<AbstractReportColumn> children = new ArrayList<>();

    public List<AbstractReportColumn> getChildren() {
        return children;
    }

    public void setChildren(List<AbstractReportColumn> children) {
        this.children = children;
    }
}
