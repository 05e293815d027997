package kd.bos.db;

import java.util.Objects;

/**
 * Names the database a statement runs on, by its route key.
 */
public class DBRoute {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DBRoute && Objects.equals(routeKey, ((DBRoute) obj).routeKey);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(routeKey);
    }

    @Override
    public String toString() {
        return "DBRoute(" + routeKey + ")";
    }
}
