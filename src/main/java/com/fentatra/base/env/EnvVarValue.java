package com.fentatra.base.env;

/**
 * The value of an environment variable of the running image: either fixed, or a default that
 * the environment the image runs in may override.
 */
public final class EnvVarValue {
    private final String value;
    private final boolean flexible;

    private EnvVarValue(String value, boolean flexible) {
        this.value = value == null ? "" : value;
        this.flexible = flexible;
    }

    /**
     * @return The value as given, whatever the environment holds.
     */
    public static EnvVarValue asIs(String value) {
        return new EnvVarValue(value, false);
    }

    /**
     * @return A default that a value already set in the environment overrides.
     */
    public static EnvVarValue flexi(String value) {
        return new EnvVarValue(value, true);
    }

    /**
     * @return The shell line that sets the variable, e.g. export A='x' for asIs, and
     * export A="${A:-x}" for flexi.
     */
    public String toExport(EnvVarName name) {
        if (flexible) {
            String escaped = value.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
            return "export " + name + "=\"${" + name + ":-" + escaped + "}\"";
        }
        return "export " + name + "='" + value.replace("'", "'\\''") + "'";
    }
}
