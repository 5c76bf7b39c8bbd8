/*
 * Exercises SolbedexFence and SolbedexEvent state without Android. tick() calls update() once per
 * simulated second, which grows the dwell count while the fence is inside and counts up each
 * resting event's cooldown. The last test checks that Fence.buildMessage uses the fence id as the
 * location id.
 */
package com.solbedex.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

/** Dwell counting and cooldown, advanced once a second by the service's dwell timer. */
public class FenceStateTest {

    private static SolbedexFence fence(SolbedexEvent... events) {
        // The geometry is null because these tests never compute distances. The fence starts
        // inside, so dwell counting begins with the first tick.
        return new SolbedexFence(1, "Fence", "point", null, 30, "UTC", Arrays.asList(events), true, 0);
    }

    private static void tick(SolbedexFence fence, int seconds) {
        for (int i = 0; i < seconds; i++) {
            fence.update();
        }
    }

    @Test
    public void dwellFiresOncePerStayWhenTheWindowIsReached() {
        // With a window of 3, two ticks leave the fence not dwelled, and the third tick sets it.
        SolbedexEvent dwell = new SolbedexEvent(1, "dwell", 3, 0, -1, true, false);
        SolbedexFence fence = fence(dwell);
        assertTrue(fence.hasActiveDwellEvents());

        tick(fence, 2);
        assertFalse(fence.getDwelled());
        tick(fence, 1);
        assertTrue(fence.getDwelled());
        assertTrue(dwell.getDwelled());
        fence.setDwelled(false);   // confirmed by the server
        tick(fence, 5);
        assertFalse("once per stay", fence.getDwelled());

        // Leaving resets the dwell count to 0 on the next tick, so a return needs the full 3 ticks
        // again.
        fence.setInside(false);
        tick(fence, 1);
        assertEquals(0, fence.getDwelledSeconds());
        fence.setInside(true);
        tick(fence, 3);
        assertTrue("a new stay dwells again", fence.getDwelled());
    }

    @Test
    public void aConfirmedEventRestsForItsCooldownPeriod() {
        SolbedexEvent entry = new SolbedexEvent(1, "entry", 0, 3, -1, true, false);
        SolbedexEvent exit = new SolbedexEvent(2, "exit", 0, 0, -1, true, false);
        SolbedexFence fence = fence(entry, exit);

        // Both events are deactivated, but only the one with a cooldown period actually rests.
        entry.setActive(false);
        exit.setActive(false);
        assertTrue("no cooldown period: never rests", exit.getActive());
        assertFalse(entry.getActive());
        // The cooldown counter counts up. After three ticks it equals the period 3 and the event
        // still rests. The fourth tick reactivates the event and sets the counter back to -1.
        tick(fence, 3);
        assertFalse(entry.getActive());
        assertEquals(3, entry.getCooldownCurrent());
        tick(fence, 1);
        assertTrue(entry.getActive());
        assertEquals(-1, entry.getCooldownCurrent());
    }

    @Test
    public void aFenceMessageNamesTheFenceAsItsLocation() {
        Fence fence = new Fence(7, "Fence", "point", null, 30, "UTC",
                Arrays.asList(new FenceEvent(3, "entry", 0, 0, -1, true, false)), true, 0);
        assertEquals(7, fence.buildMessage("entry").getLocationId());
    }
}
