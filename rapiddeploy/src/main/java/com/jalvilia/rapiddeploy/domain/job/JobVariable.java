/*
 * Key-value pair whose equality and hash use the key alone, so a set holds at most one variable
 * per key and the first one added keeps its value; toString prints key=value.
 */
package com.jalvilia.rapiddeploy.domain.job;

import java.io.Serializable;
import java.util.Objects;

/**
 * A named value passed along the jobs of a run (one value per key).
 */
public class JobVariable implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String value;

    public JobVariable(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof JobVariable && Objects.equals(key, ((JobVariable) obj).key);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
