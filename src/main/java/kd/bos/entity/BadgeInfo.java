package kd.bos.entity;

import java.io.Serializable;

/**
 * The badge shown on an anchor item.
 */
public class BadgeInfo implements Serializable {
    private static final long serialVersionUID = 1L;
}
