/*
 * Holds one name string, given at construction and exposed by no method here.
 */
package com.dralatec.traceback.integration;

public final class TrackedName {
    private String name;

    public TrackedName(String name) {
        this.name = name;
    }
}
