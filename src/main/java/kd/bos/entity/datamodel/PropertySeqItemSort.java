/*
 * Compares two items by sequence number alone, so a sort puts lower numbers first.
 */
package kd.bos.entity.datamodel;

import java.util.Comparator;

/**
 * Orders properties by ascending sequence number.
 */
public class PropertySeqItemSort implements Comparator<PropertySeqItem> {

    @Override
    public int compare(PropertySeqItem o1, PropertySeqItem o2) {
        // Integer.compare avoids the overflow that subtracting the two numbers could cause.
        return Integer.compare(o1.getSeq(), o2.getSeq());
    }
}
