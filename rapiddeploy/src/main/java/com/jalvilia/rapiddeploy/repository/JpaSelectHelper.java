package com.jalvilia.rapiddeploy.repository;

import java.util.HashMap;
import java.util.Map;

/**
 * Extra conditions of a criteria query: a JPQL where fragment on the alias {@code r} (e.g.
 * {@code " AND r.endDate > :endDate"}), its named parameters, and the most rows to return (-1: all).
 */
public class JpaSelectHelper {

    /**
     * Not null-checked or prefixed here; the caller's fragment is used as given.
     */
    private String where;

    /**
     * Never null: the setter swaps null for an empty map.
     */
    private Map<String, Object> parameters = new HashMap<>();

    /**
     * -1 means no limit.
     */
    private int maxResults = -1;

    public String getWhere() {
        return where;
    }

    public void setWhere(String where) {
        this.where = where;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters != null ? parameters : new HashMap<>();
    }

    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }
}
