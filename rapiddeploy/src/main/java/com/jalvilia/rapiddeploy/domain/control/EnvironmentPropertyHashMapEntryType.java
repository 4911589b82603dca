package com.jalvilia.rapiddeploy.domain.control;

import java.io.Serializable;
import java.util.List;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;

/**
 * One entry of a configuration map read from a python configuration file: a key and its properties.
 */
public class EnvironmentPropertyHashMapEntryType implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    /**
     * A null value prints as "null" in toString.
     */
    private List<EnvironmentProperty> value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<EnvironmentProperty> getValue() {
        return value;
    }

    public void setValue(List<EnvironmentProperty> value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Prints as key=value, e.g. "a=[x, y]" using List.toString.
        return key + "=" + value;
    }
}
