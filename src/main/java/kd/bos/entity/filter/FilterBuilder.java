package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Renders a filter condition on an entity's fields two ways: as expression text for
 * evaluating rows in memory, and as a QFilter for the database.
 */
public class FilterBuilder {

    public FilterBuilder(MainEntityType mainType, FilterCondition condition) {
        throw new UnsupportedOperationException("FilterBuilder: no filter engine yet");
    }

    /**
     * The condition as expression text; the first element is the whole condition.
     */
    public String[] buildFilterScript() {
        throw new UnsupportedOperationException("FilterBuilder.buildFilterScript: no filter engine yet");
    }

    /**
     * Builds the QFilter that getQFilter returns.
     */
    public void buildFilter() {
        throw new UnsupportedOperationException("FilterBuilder.buildFilter: no filter engine yet");
    }

    public QFilter getQFilter() {
        throw new UnsupportedOperationException("FilterBuilder.getQFilter: no filter engine yet");
    }
}
