/*
 * Checks that a new short-duration heartbeat controller starts at 240 and moves in steps of 30
 * within 180 to 240. It also checks that set clamps to that range unless it is told to ignore the
 * limit.
 */
package com.brivirix.hd3.api.activesync.push;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShortDurationHeartbeatControllerTest {

    @Test
    public void staysBetween180And240InStepsOf30() {
        ShortDurationHeartbeatController controller = new ShortDurationHeartbeatController();
        assertEquals(240, controller.get());
        // At the maximum, an increase steps back down once.
        assertEquals(210, controller.increase());
        assertEquals(240, controller.increase());
        assertEquals(210, controller.decrease());
        assertEquals(180, controller.decrease());
        // At the 180 floor, a further decrease leaves the value at 180.
        assertEquals(180, controller.decrease());
    }

    @Test
    public void setClampsUnlessTheLimitIsIgnored() {
        ShortDurationHeartbeatController controller = new ShortDurationHeartbeatController();
        assertEquals(240, controller.set(900, false));
        assertEquals(180, controller.set(60, false));
        // With the limit ignored, 900 is kept as given. The next increase then brings the value
        // back to the 240 ceiling.
        assertEquals(900, controller.set(900, true));
        assertEquals(240, controller.increase());
    }
}
