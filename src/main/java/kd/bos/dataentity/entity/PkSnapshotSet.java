package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The primary-key snapshots of a data entity, one a table.
 */
public class PkSnapshotSet {
    public List<PkSnapshot> Snapshots = new ArrayList<>();
}
