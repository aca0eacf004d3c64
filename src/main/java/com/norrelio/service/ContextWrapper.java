/*
 * Starts activities and services, sends broadcasts and binds services on behalf of the current
 * user when the platform allows it, and falls back to the plain Context calls otherwise. A static
 * initializer runs once and uses reflection to look up the user-aware Context methods and the
 * UserHandle.CURRENT value. readyForCurrentUser becomes true only when every lookup succeeds. Each
 * public method without AsCurrentUser in its name checks that flag and picks the reflective or the
 * plain path. The AsCurrentUser variants invoke the cached Method directly and rely on the caller
 * having checked the flag.
 */
package com.norrelio.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ContextWrapper {
    /**
     * True only when every lookup in the static block succeeded; it is set once and never changes.
     */
    private static final boolean gReadyForCurrentUser;
    /**
     * The UserHandle.CURRENT value passed as the user argument to every reflective call.
     */
    private static final Object gCurrentUser;
    private static final Method gStartActivityAsUserMethod2;
    private static final Method gStartActivityAsUserMethod3;
    private static final Method gSendBroadcastAsUserMethod;
    private static final Method gSendBroadcastAsUserMethod2;
    private static final Method gSendStickyBroadcastAsUserMethod;
    private static final Method gStartServiceAsUserMethod;
    private static final Method gStopServiceAsUserMethod;
    private static final Method gBindServiceAsUserMethod;

    static {
        // Results are gathered in locals and copied to the final fields at the end. A static final
        // field must be assigned exactly once, and the try block may stop part way.
        boolean readyForCurrentUser = false;

        Object currentUser = null;
        Method startActivityAsUserMethod2 = null;
        Method startActivityAsUserMethod3 = null;
        Method sendBroadcastAsUserMethod = null;
        Method sendBroadcastAsUserMethod2 = null;
        Method sendStickyBroadcastAsUserMethod = null;
        Method startServiceAsUserMethod = null;
        Method stopServiceAsUserMethod = null;
        Method bindServiceAsUserMethod = null;

        try {
            // UserHandle and these methods exist from API level 17 on; below that every field
            // stays null and the flag stays false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                final Class UserHandle_class = Class.forName("android.os.UserHandle");
                if (UserHandle_class != null) {
                    // getField and getMethod throw rather than return null when a member is
                    // missing, so any failed lookup lands in the catch with readyForCurrentUser
                    // still false. Members found before the failure are still stored, but the
                    // dispatching methods do not use them.
                    currentUser = UserHandle_class.getField("CURRENT").get(null);
                    if (currentUser != null) {
                        startActivityAsUserMethod2 = Context.class.getMethod("startActivityAsUser", Intent.class, UserHandle_class);
                        if (startActivityAsUserMethod2 != null) {
                            startActivityAsUserMethod3 = Context.class.getMethod("startActivityAsUser", Intent.class, Bundle.class, UserHandle_class);
                            if (startActivityAsUserMethod3 != null) {
                                sendBroadcastAsUserMethod = Context.class.getMethod("sendBroadcastAsUser", Intent.class, UserHandle_class);
                                if (sendBroadcastAsUserMethod != null) {
                                    sendBroadcastAsUserMethod2 = Context.class.getMethod("sendBroadcastAsUser", Intent.class, UserHandle_class, String.class);
                                    if (sendBroadcastAsUserMethod2 != null) {
                                        sendStickyBroadcastAsUserMethod = Context.class.getMethod("sendStickyBroadcastAsUser", Intent.class, UserHandle_class);
                                        if (sendStickyBroadcastAsUserMethod != null) {
                                            startServiceAsUserMethod = Context.class.getMethod("startServiceAsUser", Intent.class, UserHandle_class);
                                            if (startServiceAsUserMethod != null) {
                                                stopServiceAsUserMethod = Context.class.getMethod("stopServiceAsUser", Intent.class, UserHandle_class);
                                                if (stopServiceAsUserMethod != null) {
                                                    // bindServiceAsUser takes its flags as a primitive
                                                    // int, so int.class is needed to match the
                                                    // signature.
                                                    bindServiceAsUserMethod = Context.class.getMethod("bindServiceAsUser", Intent.class, ServiceConnection.class, int.class, UserHandle_class);
                                                    if (bindServiceAsUserMethod != null) {
                                                        readyForCurrentUser = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        gReadyForCurrentUser = readyForCurrentUser;
        gCurrentUser = currentUser;
        gStartActivityAsUserMethod2 = startActivityAsUserMethod2;
        gStartActivityAsUserMethod3 = startActivityAsUserMethod3;
        gSendBroadcastAsUserMethod = sendBroadcastAsUserMethod;
        gSendBroadcastAsUserMethod2 = sendBroadcastAsUserMethod2;
        gSendStickyBroadcastAsUserMethod = sendStickyBroadcastAsUserMethod;
        gStartServiceAsUserMethod = startServiceAsUserMethod;
        gStopServiceAsUserMethod = stopServiceAsUserMethod;
        gBindServiceAsUserMethod = bindServiceAsUserMethod;
    }

    public static boolean readyForCurrentUser() {
        return gReadyForCurrentUser;
    }

    /**
     * Call only when readyForCurrentUser() is true; otherwise the cached Method is null and the
     * call fails with NullPointerException. Reflection errors, and exceptions thrown by the
     * target, are rethrown unchecked, wrapped in RuntimeException.
     */
    public static void startActivityAsCurrentUser(final Context context, final Intent intent) {
        try {
            gStartActivityAsUserMethod2.invoke(context, intent, gCurrentUser);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The current-user path is taken only when every lookup succeeded, so callers need no version
     * check of their own.
     */
    public static void startActivity(final Context context, final Intent intent) {
        if (gReadyForCurrentUser) {
            startActivityAsCurrentUser(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Follows the rules of the two-argument form; options sits between the intent and the user, as
     * the looked-up signature expects.
     */
    public static void startActivityAsCurrentUser(final Context context, final Intent intent, final Bundle options) {
        try {
            gStartActivityAsUserMethod3.invoke(context, intent, options, gCurrentUser);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    public static void startActivity(final Context context, final Intent intent, final Bundle options) {
        if (gReadyForCurrentUser) {
            startActivityAsCurrentUser(context, intent, options);
        } else {
            context.startActivity(intent, options);
        }
    }

    public static void sendBroadcastAsCurrentUser(final Context context, final Intent intent) {
        try {
            gSendBroadcastAsUserMethod.invoke(context, intent, gCurrentUser);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The permission comes last, after the user handle, to match the looked-up signature.
     */
    public static void sendBroadcastAsCurrentUser(final Context context, final Intent intent, final String permission) {
        try {
            gSendBroadcastAsUserMethod2.invoke(context, intent, gCurrentUser, permission);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    public static void sendBroadcast(final Context context, final Intent intent) {
        if (gReadyForCurrentUser) {
            sendBroadcastAsCurrentUser(context, intent);
        } else {
            context.sendBroadcast(intent);
        }
    }

    public static void sendStickyBroadcastAsCurrentUser(final Context context, final Intent intent) {
        try {
            gSendStickyBroadcastAsUserMethod.invoke(context, intent, gCurrentUser);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    public static void sendStickyBroadcast(final Context context, final Intent intent) {
        if (gReadyForCurrentUser) {
            sendStickyBroadcastAsCurrentUser(context, intent);
        } else {
            context.sendStickyBroadcast(intent);
        }
    }

    /**
     * The ComponentName from the target is returned as it is, including null.
     */
    public static ComponentName startServiceAsCurrentUser(final Context context, final Intent service) {
        try {
            return (ComponentName) gStartServiceAsUserMethod.invoke(context, service, gCurrentUser);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    public static ComponentName startService(final Context context, final Intent service) {
        if (gReadyForCurrentUser) {
            return startServiceAsCurrentUser(context, service);
        } else {
            return context.startService(service);
        }
    }

    /**
     * Reflection returns the primitive boolean result boxed, and the cast unboxes it.
     */
    public static boolean stopServiceAsCurrentUser(final Context context, final Intent service) {
        try {
            return (Boolean) gStopServiceAsUserMethod.invoke(context, service, gCurrentUser);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
    public static boolean stopService(final Context context, final Intent service) {
        if (gReadyForCurrentUser) {
            return stopServiceAsCurrentUser(context, service);
        } else {
            return context.stopService(service);
        }
    }

    /**
     * flags is boxed to Integer for invoke and unboxed by reflection to the int parameter; the
     * boolean result comes back boxed.
     */
    public static boolean bindServiceAsCurrentUser(final Context context,
        final Intent service,
        final ServiceConnection conn,
        final int flags) {
        try {
            return (Boolean) gBindServiceAsUserMethod.invoke(context, service, conn, flags, gCurrentUser);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean bindService(final Context context,
            final Intent service,
            final ServiceConnection conn,
            final int flags) {
        if (gReadyForCurrentUser) {
            return bindServiceAsCurrentUser(context, service, conn, flags);
        } else {
            return context.bindService(service, conn, flags);
        }
    }
}
