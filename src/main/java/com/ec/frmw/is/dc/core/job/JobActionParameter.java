package com.ec.frmw.is.dc.core.job;

/**
 * A parameter that a job action class declares, with its default value.
 */
public class JobActionParameter {

    private final String defaultValue;

    public JobActionParameter(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
