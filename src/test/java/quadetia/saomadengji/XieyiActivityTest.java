/*
 * Checks the agreement screen that comes before MainActivity. Agreeing finishes it and opens
 * MainActivity, and the choice is kept, so a later launch finishes at once and goes straight on;
 * declining finishes without starting anything, and the next launch asks again. Every test builds
 * a fresh instance, so the stored choice is the only link between launches.
 */
package quadetia.saomadengji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

public class XieyiActivityTest extends AppTestBase {

    @Test
    public void agreeOpensLoginAndLaterLaunchSkipsAgreement() {
        XieyiActivity xieyi = Robolectric.buildActivity(XieyiActivity.class).setup().get();
        assertFalse(xieyi.isFinishing());
        xieyi.findViewById(R.id.bttongyi).performClick();
        assertTrue(xieyi.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(xieyi).getNextStartedActivity().getComponent().getClassName());

        XieyiActivity again = Robolectric.buildActivity(XieyiActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void declineClosesAndAsksAgainNextLaunch() {
        XieyiActivity xieyi = Robolectric.buildActivity(XieyiActivity.class).setup().get();
        xieyi.findViewById(R.id.btbutongyi).performClick();
        assertTrue(xieyi.isFinishing());
        assertNull(shadowOf(xieyi).getNextStartedActivity());
        // Declining stores nothing that skips the agreement, so a new instance stays open.
        assertFalse(Robolectric.buildActivity(XieyiActivity.class).setup().get().isFinishing());
    }
}
