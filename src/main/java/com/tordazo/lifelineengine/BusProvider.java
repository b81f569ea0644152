/*
 * A single Otto bus, created with the class and shared by every poster and subscriber in the
 * process.
 */
package com.tordazo.lifelineengine;

import com.squareup.otto.Bus;

/**
 * The one event bus on which StoryData posts its updates.
 */
public final class BusProvider {
    private static final Bus BUS = new Bus();

    private BusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }
}
