/*
 * Lists the deploy and undeploy operations, each carrying a short code that toString returns and
 * equalsName compares against.
 */
package com.britevio.server.utils;

public enum DeployType {
    DEPLOY_JAR("JAR"),
    DEPLOY_AGENT("AGENT"),
    DEPLOY_POLICIES("POLICY"),
    DEPLOY_PACKAGES("PKG"),
    UNDEPLOY_POLICIES("UNDEPLOY_POLICES"),
    UNDEPLOY_PACKAGES("UPKG");

    final private String type;

    private DeployType(String type) {
        this.type = type;
    }

    public boolean equalsName(String type) {
        return this.type.equals(type);
    }

    public String toString() {
        return this.type;
    }

    /**
     * Matches the constant's name, not its code. "DEPLOY_JAR" gives DEPLOY_JAR, while "JAR" and
     * unknown text give null.
     */
    public static DeployType fromString(String type) {
        for (DeployType dt : DeployType.values()) {
            if (dt.name().equals(type)) {
                return dt;
            }
        }
        return null;
    }
}
