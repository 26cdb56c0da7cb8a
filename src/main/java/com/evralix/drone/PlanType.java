/*
 * Lists the drone models, each with a numeric key and a name.
 */
package com.evralix.drone;

/**
 * Drone model. The value is the model's name in cached firmware version keys.
 */
public enum PlanType {
    O2Plan_5_8G(0, "5_8G"),
    O2Plan_Plus(1, "Plus"),
    O2Plan_ByrdT(2, "ByrdT"),
    O2Plan_Gek(3, "Gek");

    /**
     * The key equals ordinal() for every constant, but get compares key, so the two may diverge
     * safely.
     */
    private int key;
    private String value;

    PlanType(int key, String value) {
        this.key = key;
        this.value = value;
    }

    public int getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns null for an unknown key.
     */
    public static PlanType get(int key) {
        // A linear scan over values(). For example, get(2) returns O2Plan_ByrdT and get(4) returns
        // null.
        for (PlanType planType : values()) {
            if (planType.key == key) {
                return planType;
            }
        }
        return null;
    }
}
