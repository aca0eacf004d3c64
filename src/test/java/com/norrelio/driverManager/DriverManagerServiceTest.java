/*
 * Exercises DriverManagerService through a Client, against the real Amlogic driver or against
 * Driver handlers that play the driver side of the protocol under the test's control. The manager
 * binds drivers one at a time and waits up to 10 s for each MSG_INIT_COMPLETE. It gives each
 * registered hardware an agent, which sends the attach and relays queries. Client requests wait
 * for init and are answered with no data after 10 s. An agent sends one query at a time and moves
 * to the next query 8 s after one went out unanswered. A post reaches every hardware on an id and
 * is answered once all have replied, in bind order.
 */
package com.norrelio.driverManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.norrelio.driver.Constants;
import com.norrelio.driver.amlogic.AmlogicDisplay;
import com.norrelio.driver.amlogic.AmlogicDriverService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DriverManagerServiceTest {
    private final Client mClient = new Client();

    /**
     * A driver service speaking the driver protocol from the test: it registers one hardware of
     * the given type and id on MSG_INIT, completes its init once attached if told to, and keeps
     * the queries it gets without answering them.
     */
    private static final class Driver extends Handler {
        /**
         * messenger is both the binder handed to bindService and, unless replaced, the hardware's
         * Messenger, so every driver-side message lands in handleMessage.
         */
        final Messenger messenger = new Messenger(this);
        /**
         * Queries are kept and never answered on their own, so a test can count them and answer
         * later with answer().
         */
        final List<Message> queries = new ArrayList<>();
        final int type;
        final int id;
        final boolean completes;
        /** What the hardware registers with; a test may put a failing one in. */
        Messenger hardware = messenger;
        Messenger registrar;
        Messenger agent;

        Driver(String aClass, int aType, int aId, boolean aCompletes) {
            super(Looper.getMainLooper());
            type = aType;
            id = aId;
            completes = aCompletes;
            // Robolectric's bindService now returns this handler's binder for the given class
            // name.
            Client.provide(aClass, messenger.getBinder());
        }

        @Override
        public void handleMessage(Message aMsg) {
            try {
                if (aMsg.what == Constants.MSG_INIT) {
                    Message register = Message.obtain(null, Constants.MSG_REGISTER_HARDWARE, type, id);
                    // The manager sends the attach and the queries to this Messenger, so replacing
                    // hardware redirects them.
                    register.replyTo = hardware;
                    aMsg.replyTo.send(register);
                    // Kept so that the completes path or a test can send MSG_INIT_COMPLETE. It
                    // stays null until this driver's MSG_INIT arrives.
                    registrar = aMsg.replyTo;
                } else if (aMsg.what == Constants.MSG_ATTACH_HARDWARE) {
                    // Query results must go back to the agent that sent the attach.
                    agent = aMsg.replyTo;
                    if (completes) {
                        registrar.send(Message.obtain(null, Constants.MSG_INIT_COMPLETE));
                    }
                } else if (aMsg.what == Constants.MSG_QUERY) {
                    queries.add(Message.obtain(aMsg));
                }
            } catch (RemoteException aE) {
                // A failing send becomes a test failure instead of being lost in the handler.
                throw new AssertionError(aE);
            }
        }

        void answer(Bundle aData) throws RemoteException {
            // The result carries this driver's type and id, with the answer in its data.
            Message result = Message.obtain(null, Constants.MSG_QUERY_RESULT, type, id);
            result.setData(aData);
            agent.send(result);
        }
    }

    @Before
    public void amlogicDriver() {
        AmlogicDisplay.setHdmiCecMethodsEnabled(true);
        // Set up for every test, so MSG_INIT can reach the Amlogic service with CEC methods on.
        Client.provide(AmlogicDriverService.class);
    }

    private static void advance(long aMillis) {
        // idleFor moves the looper clock forward and runs whatever falls due, including the
        // manager's timeouts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(aMillis));
    }

    private static Bundle bundle(String aKey, String aValue) {
        Bundle data = new Bundle();
        data.putString(aKey, aValue);
        return data;
    }

    @Test
    public void initRegistersTheAmlogicDisplayAndAnswersWaitingRequests() throws Exception {
        mClient.send(ManagerConstants.MSG_INIT, 0, 0, null);
        // Sent right after MSG_INIT, this request waits until the Amlogic display has registered,
        // and then it lists id 0.
        mClient.send(ManagerConstants.MSG_LIST_IDS_BY_TYPE, Constants.TYPE_DISPLAY, 0, null);
        Message reply = mClient.reply();
        assertEquals(ManagerConstants.MSG_LIST_IDS_BY_TYPE_REPLY, reply.what);
        assertArrayEquals(new int[] { 0 }, reply.getData().getIntArray("ids"));

        mClient.send(ManagerConstants.MSG_LIST_IDS_BY_TYPE, 9, 0, null);
        // A type with nothing registered gets a reply with no data.
        assertNull(mClient.reply().peekData());
    }

    @Test
    public void getAndPostReachTheDisplay() throws Exception {
        mClient.send(ManagerConstants.MSG_INIT, 0, 0, null);
        // One display sits on id 0, so the list has one entry.
        Bundle[] list = mClient.post(Constants.TYPE_DISPLAY, 0, bundle("power", "standby"));
        assertEquals(1, list.length);
        assertEquals("standby", list[0].getString("power"));
        assertEquals("standby", mClient.get(Constants.TYPE_DISPLAY, 0).getString("power"));

        // An unknown id: a get has no data, a post an empty Bundle.
        assertNull(mClient.get(Constants.TYPE_DISPLAY, 7));
        mClient.send(ManagerConstants.MSG_QUERY_POST, Constants.TYPE_DISPLAY, 7, bundle("power", "on"));
        assertTrue(mClient.reply().getData().isEmpty());
    }

    @Test
    public void bindDriverInitializesDriversOneAtATime() throws Exception {
        Driver slow = new Driver("test.Slow", Constants.TYPE_LIGHT, 4, false);
        Driver next = new Driver("test.Next", Constants.TYPE_LIGHT, 2, true);
        // The repeated test.Slow and the two binds with an empty package or class add no
        // connection, as the count of 2 at the end shows.
        mClient.bind("com.norrelio.driver", "test.Slow");
        mClient.bind("com.norrelio.driver", "test.Next");
        mClient.bind("com.norrelio.driver", "test.Slow");
        mClient.bind("", "test.Other");
        mClient.bind("com.norrelio.driver", "");
        mClient.send(ManagerConstants.MSG_LIST_IDS_BY_TYPE, Constants.TYPE_LIGHT, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Only Slow is bound until it completes or times out.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        assertTrue(slow.registrar != null && next.registrar == null);

        // The first never completes: after its 10 s the next one initializes, and the waiting
        // list request, whose own 10 s are up too, is answered without data.
        advance(9000);
        // poll(0) idles once and checks without waiting. At 9 s nothing has been answered yet.
        assertNull(mClient.poll(0));
        advance(1000);
        assertNull(mClient.reply().peekData());
        // Slow's id 4 stays registered although Slow never completed, and the ids come as 2, 4
        // even though 4 registered first.
        assertArrayEquals(new int[] { 2, 4 }, mClient.ids(Constants.TYPE_LIGHT));
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void agentSendsOneQueryAtATimeAndTimesOut() throws Exception {
        Driver driver = new Driver("test.Quiet", Constants.TYPE_LIGHT, 0, true);
        mClient.bind("com.norrelio.driver", "test.Quiet");
        // The first get goes out at t=0, and the second follows at t=1000.
        mClient.send(ManagerConstants.MSG_QUERY_GET, Constants.TYPE_LIGHT, 0, null);
        advance(1000);
        mClient.send(ManagerConstants.MSG_QUERY_GET, Constants.TYPE_LIGHT, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The second query waits behind the first.
        assertEquals(1, driver.queries.size());

        // The hardware does not answer: 8 s after it went out the agent sends the next query;
        // after 10 s the first request is answered without data.
        advance(7000);
        // At t=8000, 8 s after the first query went out, the second is sent.
        assertEquals(2, driver.queries.size());
        assertNull(mClient.poll(0));
        advance(2000);
        // At t=10000 the first request's 10 s are up. The second request, sent at t=1000, waits
        // until t=11000.
        assertNull(mClient.reply().peekData());

        // The first query's late answer is not taken for the second's.
        driver.answer(bundle("level", "0"));
        driver.answer(bundle("level", "1"));
        // Both answers carry the same type and id, and the reply holds "1", so the answer sent
        // first was dropped.
        assertEquals("1", mClient.reply().getData().getString("level"));
    }

    @Test
    public void queriesThatCannotBeSentAreAnsweredAtOnce() throws Exception {
        Driver driver = new Driver("test.Gone", Constants.TYPE_LIGHT, 0, false);
        // The hardware's process takes the attach, then dies.
        int[] sends = { 0 };
        // A proxy binder counts transact calls: the first succeeds and each later one throws
        // DeadObjectException. Other boolean methods return true, and the rest return null.
        driver.hardware = new Messenger((IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(),
                new Class<?>[] { IBinder.class }, (aProxy, aMethod, aArgs) -> {
                    if (aMethod.getName().equals("transact") && ++sends[0] > 1) {
                        throw new DeadObjectException();
                    }
                    return aMethod.getReturnType() == boolean.class ? Boolean.TRUE : null;
                }));
        mClient.bind("com.norrelio.driver", "test.Gone");
        shadowOf(Looper.getMainLooper()).idle();
        // completes is false, so the test finishes init itself once the idle above has set
        // registrar.
        driver.registrar.send(Message.obtain(null, Constants.MSG_INIT_COMPLETE));
        mClient.send(ManagerConstants.MSG_QUERY_GET, Constants.TYPE_LIGHT, 0, null);
        mClient.send(ManagerConstants.MSG_QUERY_GET, Constants.TYPE_LIGHT, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        // There was one attach and then one try for each query, so each failed send ends its query
        // instead of holding up the next.
        assertEquals(3, sends[0]);
        // Both requests are answered without data, and with no time advanced.
        assertNull(mClient.poll(0).peekData());
        assertNull(mClient.poll(0).peekData());
    }

    @Test
    public void registrationTakesAFreeIdUntilInitCompletes() throws Exception {
        Driver fixed = new Driver("test.Fixed", Constants.TYPE_LIGHT, 0, true);
        // HARDWARE_ID_AUTO takes a free id: with 0 in use by test.Fixed, it gets 1.
        new Driver("test.Any", Constants.TYPE_LIGHT, Constants.HARDWARE_ID_AUTO, true);
        mClient.bind("com.norrelio.driver", "test.Fixed");
        mClient.bind("com.norrelio.driver", "test.Any");
        assertArrayEquals(new int[] { 0, 1 }, mClient.ids(Constants.TYPE_LIGHT));

        // Once its init is complete, a driver's further registrations and completions are ignored.
        Message register = Message.obtain(null, Constants.MSG_REGISTER_HARDWARE, Constants.TYPE_LIGHT, 5);
        register.replyTo = fixed.messenger;
        // fixed.messenger is the replyTo, exactly as in a normal registration.
        fixed.registrar.send(register);
        fixed.registrar.send(Message.obtain(null, Constants.MSG_INIT_COMPLETE));
        // The registration for id 5 was ignored.
        assertArrayEquals(new int[] { 0, 1 }, mClient.ids(Constants.TYPE_LIGHT));
    }

    @Test
    public void postGoesToEveryHardwareOnTheId() throws Exception {
        Driver first = new Driver("test.First", Constants.TYPE_RS232, 0, true);
        Driver second = new Driver("test.Second", Constants.TYPE_RS232, 0, true);
        mClient.bind("com.norrelio.driver", "test.First");
        mClient.bind("com.norrelio.driver", "test.Second");
        mClient.send(ManagerConstants.MSG_QUERY_POST, Constants.TYPE_RS232, 0, bundle("control", "1"));
        shadowOf(Looper.getMainLooper()).idle();
        // The second answer alone produces no reply, because the manager waits for every hardware
        // on the id.
        second.answer(bundle("from", "second"));
        assertNull(mClient.poll(0));
        first.answer(bundle("from", "first"));
        Bundle[] list = mClient.reply().getData().getParcelableArray("list", Bundle.class);
        // The list follows bind order, not the order of the answers.
        assertEquals("first", list[0].getString("from"));
        assertEquals("second", list[1].getString("from"));
    }

    @Test
    public void detachFromTheHardwareDropsItsId() throws Exception {
        Driver driver = new Driver("test.Leaving", Constants.TYPE_LIGHT, 3, true);
        mClient.bind("com.norrelio.driver", "test.Leaving");
        assertArrayEquals(new int[] { 3 }, mClient.ids(Constants.TYPE_LIGHT));
        // Another id is ignored.
        driver.agent.send(Message.obtain(null, Constants.MSG_DETACH_HARDWARE, Constants.TYPE_LIGHT, 4));
        assertArrayEquals(new int[] { 3 }, mClient.ids(Constants.TYPE_LIGHT));
        driver.agent.send(Message.obtain(null, Constants.MSG_DETACH_HARDWARE, Constants.TYPE_LIGHT, 3));
        // A detach with the matching id removes it, which leaves no light ids.
        assertArrayEquals(new int[] {}, mClient.ids(Constants.TYPE_LIGHT));
    }
}
