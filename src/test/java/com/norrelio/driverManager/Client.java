package com.norrelio.driverManager;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * A client app of DriverManagerService, which also plays Android's part: Robolectric creates no
 * service on bindService, so the driver services are created here and their binders handed to it.
 */
public final class Client {
    private final List<Message> mReplies = new ArrayList<>();
    private final Messenger mReplyTo = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message aMsg) {
            mReplies.add(Message.obtain(aMsg));
        }
    });
    private final Messenger mManager = new Messenger(
            Robolectric.setupService(DriverManagerService.class).onBind(null));

    /** Creates a driver service and lets bindService reach it. */
    public static <T extends Service> T provide(Class<T> aDriver) {
        T service = Robolectric.setupService(aDriver);
        provide(aDriver.getName(), service.onBind(null));
        return service;
    }

    /** Lets bindService reach aBinder for the intent that InitTransaction binds aDriverClass with. */
    public static void provide(String aDriverClass, IBinder aBinder) {
        Intent intent = new Intent("com.norrelio.adapi.android.action.startDriverService")
                .setClassName("com.norrelio.driver", aDriverClass);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), aBinder);
    }

    public void send(int aWhat, int aArg1, int aArg2, Bundle aData) throws RemoteException {
        Message msg = Message.obtain(null, aWhat, aArg1, aArg2);
        msg.setData(aData);
        msg.replyTo = mReplyTo;
        mManager.send(msg);
    }

    public void bind(String aDriverPackage, String aDriverClass) throws RemoteException {
        Bundle data = new Bundle();
        data.putString("driverPackage", aDriverPackage);
        data.putString("driverClass", aDriverClass);
        send(ManagerConstants.MSG_BIND_DRIVER, 0, 0, data);
    }

    public void bind(Class<?> aDriver) throws RemoteException {
        bind("com.norrelio.driver", aDriver.getName());
    }

    /** Runs the main looper until a reply comes, while the drivers' query threads work. */
    public Message poll(long aMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + aMillis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (!mReplies.isEmpty()) {
                return mReplies.remove(0);
            }
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    public Message reply() throws InterruptedException {
        Message reply = poll(5000);
        assertNotNull("no reply", reply);
        return reply;
    }

    public int[] ids(int aType) throws Exception {
        send(ManagerConstants.MSG_LIST_IDS_BY_TYPE, aType, 0, null);
        return reply().getData().getIntArray("ids");
    }

    public Bundle get(int aType, int aId) throws Exception {
        send(ManagerConstants.MSG_QUERY_GET, aType, aId, null);
        return reply().peekData();
    }

    /** The reply's list: one Bundle for each hardware on that id. */
    public Bundle[] post(int aType, int aId, Bundle aData) throws Exception {
        send(ManagerConstants.MSG_QUERY_POST, aType, aId, aData);
        return reply().getData().getParcelableArray("list", Bundle.class);
    }
}
