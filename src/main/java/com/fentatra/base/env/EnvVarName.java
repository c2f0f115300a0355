package com.fentatra.base.env;

import java.util.Objects;

/**
 * The name of an environment variable of the running image.
 */
public final class EnvVarName {
    public static final EnvVarName FENTATRA_JVM_ARGS = of("FENTATRA_JVM_ARGS");
    public static final EnvVarName FENTATRA_JVM_MAIN_CLASS = of("FENTATRA_JVM_MAIN_CLASS");
    public static final EnvVarName FENTATRA_JVM_MAIN_ARGS = of("FENTATRA_JVM_MAIN_ARGS");
    public static final EnvVarName FENTATRA_JVM_JMX = of("FENTATRA_JVM_JMX");

    private final String name;

    private EnvVarName(String name) {
        this.name = name;
    }

    /**
     * @throws IllegalArgumentException When the name is not a shell variable name.
     */
    public static EnvVarName of(String name) {
        if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new IllegalArgumentException("Invalid environment variable name: " + name);
        }
        return new EnvVarName(name);
    }

    /**
     * @return The variable's value as the launch script references it, e.g. "${FENTATRA_JVM_ARGS}".
     * It is left unquoted so that the shell splits it into words.
     */
    public String quote() {
        return "${" + name + "}";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EnvVarName && ((EnvVarName) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
