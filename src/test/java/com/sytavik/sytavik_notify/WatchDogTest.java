/*
 * Tests, under Robolectric, when the plug-in service registers with the watchdog and whether it
 * depends on it. Each test starts the service, advances the main looper with idle, then checks
 * what the watchdog side recorded in registered and received.
 */
package com.sytavik.sytavik_notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sytavik.sytavik.HostAppStandIn;
import com.sytavik.sytavik_watchdog.WatchDogStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WatchDogTest {

    private final TestPhone phone = new TestPhone("", "", "", "");

    @After
    public void destroy() {
        phone.destroyService();
    }

    @Test
    public void theServiceRegistersWithTheWatchdog25sAfterItsStartAndUnregistersOnDestroy() {
        phone.startService();
        // At 24 s nothing is registered yet; the next second crosses the 25 s mark.
        TestPhone.idle(24);
        assertTrue(phone.watchDog.registered.isEmpty());

        TestPhone.idle(1);
        assertEquals(Set.of("com.sytavik.sytavik_notify"), phone.watchDog.registered);
        assertEquals("sytaVik_notify", ((android.os.Bundle) phone.watchDog.received.get(0).obj).getString("APP_Name"));

        phone.destroyService();
        assertTrue(phone.watchDog.registered.isEmpty());
        // Two messages: the register at 25 s and the unregister on destroy.
        assertEquals(2, phone.watchDog.received.size());
    }

    @Test
    public void withoutTheWatchdogTheServiceRunsOn() {
        // The bind to the watchdog fails, so nothing can be sent to it.
        shadowOf(phone.app).declareComponentUnbindable(WatchDogStandIn.COMPONENT);
        phone.startService();
        TestPhone.idle(30);

        assertTrue(ServiceFramework.isRunning);
        assertFalse(shadowOf(phone.service.get()).isStoppedBySelf());
        phone.destroyService();
        assertTrue(phone.watchDog.received.isEmpty());
    }

    @Test
    public void withoutTheHostAppThereIsNoWatchdogRegistration() {
        // With the host app unbindable, the watchdog must get no registration either.
        shadowOf(phone.app).declareComponentUnbindable(HostAppStandIn.COMPONENT);
        phone.startService();
        TestPhone.idle(30);

        assertTrue(phone.watchDog.received.isEmpty());
    }
}
