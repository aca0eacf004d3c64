/*
 * Drives driver services directly over Messenger, with the test standing in for both the registrar
 * and the hardware agent. Each exchange sends one message whose replyTo is the test's own
 * Messenger, pumps the main looper for about half a second, and returns a copy of everything that
 * arrived. The first test follows a hardware from MSG_INIT through register, attach, queries and
 * detach, and on to the service's destruction. The second uses a driver whose get blocks on
 * semaphores, so a detach can arrive while a query is still running on another thread.
 */
package com.norrelio.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.norrelio.driver.amlogic.AmlogicDriverService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

/** The driver protocol, with the test as the registrar and the hardware agent. */
@RunWith(RobolectricTestRunner.class)
public class BaseHardwareTest {
    private final List<Message> mReceived = new ArrayList<>();
    private final Messenger mMe = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message aMsg) {
            // The looper recycles a message once handleMessage returns, so a copy is kept instead
            // of aMsg itself.
            mReceived.add(Message.obtain(aMsg));
        }
    });

    /** Sends a message and gathers what comes back in the next half second. */
    private List<Message> exchange(Messenger aTo, int aWhat, int aArg1, int aArg2) throws Exception {
        // Cleared before sending, so a late answer to an earlier message that arrives during this
        // window is counted with this message's replies.
        mReceived.clear();
        Message msg = Message.obtain(null, aWhat, aArg1, aArg2);
        msg.replyTo = mMe;
        aTo.send(msg);
        // 100 rounds of idling with 5 ms sleeps give background query threads about 500 ms to post
        // their answers to the main looper, where mMe's handler collects them.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return new ArrayList<>(mReceived);
    }

    @Test
    public void hardwareAnswersQueriesOnlyWhileAttached() throws Exception {
        AmlogicDriverService service = Robolectric.setupService(AmlogicDriverService.class);
        Messenger driver = new Messenger(service.onBind(null));
        // MSG_INIT is answered with a register message whose replyTo is the hardware's own
        // Messenger, and every later message in this test goes to that Messenger.
        Message register = exchange(driver, Constants.MSG_INIT, 0, 0).get(0);
        assertEquals(Constants.MSG_REGISTER_HARDWARE, register.what);
        assertEquals(Constants.TYPE_DISPLAY, register.arg1);
        assertEquals(0, register.arg2);
        Messenger hardware = register.replyTo;

        // Before an attach, the hardware ignores queries.
        assertTrue(exchange(hardware, Constants.MSG_QUERY, Constants.TYPE_DISPLAY, 0).isEmpty());
        // The attach uses id 5, not the registered 0, and is answered with MSG_INIT_COMPLETE. From
        // then on only TYPE_DISPLAY with id 5 is answered, and the result carries that id in arg2.
        assertEquals(Constants.MSG_INIT_COMPLETE,
                exchange(hardware, Constants.MSG_ATTACH_HARDWARE, Constants.TYPE_DISPLAY, 5).get(0).what);

        Message result = exchange(hardware, Constants.MSG_QUERY, Constants.TYPE_DISPLAY, 5).get(0);
        assertEquals(Constants.MSG_QUERY_RESULT, result.what);
        assertEquals(5, result.arg2);
        // Another type or id gets no answer, nor does anything once detached.
        assertTrue(exchange(hardware, Constants.MSG_QUERY, Constants.TYPE_DISPLAY, 0).isEmpty());
        assertTrue(exchange(hardware, Constants.MSG_QUERY, Constants.TYPE_LIGHT, 5).isEmpty());
        // A detach for id 0 does not match the attached id 5, so the next query still gets its one
        // answer.
        exchange(hardware, Constants.MSG_DETACH_HARDWARE, Constants.TYPE_DISPLAY, 0);
        assertEquals(1, exchange(hardware, Constants.MSG_QUERY, Constants.TYPE_DISPLAY, 5).size());
        exchange(hardware, Constants.MSG_DETACH_HARDWARE, Constants.TYPE_DISPLAY, 5);
        assertTrue(exchange(hardware, Constants.MSG_QUERY, Constants.TYPE_DISPLAY, 5).isEmpty());

        // Once the service is destroyed, messages to its hardware are ignored.
        service.onDestroy();
        // After onDestroy even a fresh attach gets no reply, so the hardware cannot be brought
        // back.
        assertTrue(exchange(hardware, Constants.MSG_ATTACH_HARDWARE, Constants.TYPE_DISPLAY, 5).isEmpty());
        assertTrue(exchange(hardware, Constants.MSG_QUERY, Constants.TYPE_DISPLAY, 5).isEmpty());
    }

    /** A driver whose one hardware's get waits until the test lets it go. */
    public static final class WaitingDriverService extends BaseDriverService {
        /**
         * mInGet tells the test that the get has started, and mGo holds the get until the test
         * releases a permit. Both start with zero permits.
         */
        final Semaphore mInGet = new Semaphore(0);
        final Semaphore mGo = new Semaphore(0);

        public WaitingDriverService() {
            super("WaitingDriverService");
            addHardware(new BaseHardware(this, Constants.TYPE_LIGHT) {
                @Override
                protected boolean doProbe(Bundle aOptions, int[] aPreferredHardwareId) {
                    return true;
                }

                @Override
                protected Bundle doGet() {
                    mInGet.release();
                    mGo.acquireUninterruptibly();
                    return new Bundle();
                }

                @Override
                protected Bundle doPost(Bundle aData) {
                    // A post takes the same blocking path as a get.
                    return doGet();
                }
            });
        }
    }

    @Test
    public void detachWhileAGetRunsDropsItsResult() throws Exception {
        WaitingDriverService service = Robolectric.setupService(WaitingDriverService.class);
        Messenger driver = new Messenger(service.onBind(null));
        Messenger hardware = exchange(driver, Constants.MSG_INIT, 0, 0).get(0).replyTo;
        exchange(hardware, Constants.MSG_ATTACH_HARDWARE, Constants.TYPE_LIGHT, 1);
        // The exchange returns while doGet is still blocked, so the get runs off the test thread.
        // The acquire that follows waits until the get has actually started.
        exchange(hardware, Constants.MSG_QUERY, Constants.TYPE_LIGHT, 1);
        service.mInGet.acquire();
        // The detach reaches the hardware while the get is still held at mGo.
        exchange(hardware, Constants.MSG_DETACH_HARDWARE, Constants.TYPE_LIGHT, 1);
        // The get now finishes, but its result must not reach the agent. The next exchange, which
        // clears mReceived before sending, would collect that result, and it expects nothing at
        // all.
        service.mGo.release();
        assertTrue(exchange(hardware, Constants.MSG_QUERY, Constants.TYPE_LIGHT, 1).isEmpty());

        // Attached again, the hardware still answers.
        exchange(hardware, Constants.MSG_ATTACH_HARDWARE, Constants.TYPE_LIGHT, 1);
        // A permit is released in advance, so the next doGet passes mGo without waiting. mInGet
        // gains a permit that nothing takes.
        service.mGo.release();
        assertEquals(Constants.MSG_QUERY_RESULT,
                exchange(hardware, Constants.MSG_QUERY, Constants.TYPE_LIGHT, 1).get(0).what);
    }
}
