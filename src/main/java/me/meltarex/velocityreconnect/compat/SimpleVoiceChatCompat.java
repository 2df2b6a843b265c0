/*
 * Notifies the Simple Voice Chat plugin, found by the plugin id "voicechat", that a player's
 * backend connection dropped, by calling its onPlayerServerDisconnected(UUID) method through
 * reflection. The plugin instance and method are found on the first notify call and cached. A
 * failed call is caught and logged as a warning. Warning flags keep lookup and call failures from
 * being logged on every call.
 */
package me.meltarex.velocityreconnect.compat;

import com.velocitypowered.api.proxy.ProxyServer;

import java.lang.reflect.Method;
import java.util.UUID;

import org.slf4j.Logger;

public final class SimpleVoiceChatCompat {

    private final ProxyServer server;
    private final Logger logger;
    /**
     * Stays null until a lookup succeeds, and the lookup is never retried.
     */
    private volatile ResolvedHook resolvedHook;
    private volatile boolean lookupAttempted;
    private volatile boolean warnedLookupFailure;
    private volatile boolean warnedInvokeFailure;

    public SimpleVoiceChatCompat(ProxyServer server, Logger logger) {
        this.server = server;
        this.logger = logger;
    }

    public void notifyBackendDisconnected(UUID uuid) {
        ResolvedHook hook = resolveHook();
        // No hook means voicechat has no instance or the method was not found, so there is nothing
        // to notify.
        if (hook == null) {
            return;
        }

        try {
            hook.method().invoke(hook.instance(), uuid);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            if (!warnedInvokeFailure) {
                warnedInvokeFailure = true;
                logger.warn("Failed to notify Simple Voice Chat about a built-in holding backend disconnect", exception);
            }
        }
    }

    private synchronized ResolvedHook resolveHook() {
        // The lookup runs at most once, and a concurrent caller waits for its result. A miss,
        // including voicechat not being loaded yet, is remembered and never retried.
        if (lookupAttempted) {
            return resolvedHook;
        }
        lookupAttempted = true;

        // A container that is present but has no instance also ends up as null.
        Object pluginInstance = server.getPluginManager().getPlugin("voicechat")
                .flatMap(container -> container.getInstance())
                .orElse(null);
        if (pluginInstance == null) {
            return null;
        }

        Method method = findDisconnectMethod(pluginInstance.getClass());
        if (method == null) {
            if (!warnedLookupFailure) {
                warnedLookupFailure = true;
                logger.warn("Simple Voice Chat was detected, but its disconnect hook could not be located. Voice chat may not recover after built-in holding reconnects.");
            }
            return null;
        }

        // Lets the method be invoked even when it is not public.
        method.setAccessible(true);
        resolvedHook = new ResolvedHook(pluginInstance, method);
        return resolvedHook;
    }

    /**
     * Walks up from the runtime class through its superclasses, because getDeclaredMethod sees
     * only methods declared on that exact class. It returns the first match, or null once it
     * passes Object.
     */
    private static Method findDisconnectMethod(Class<?> type) {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredMethod("onPlayerServerDisconnected", UUID.class);
            } catch (NoSuchMethodException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    private record ResolvedHook(Object instance, Method method) {
    }

}
