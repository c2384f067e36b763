package jp.obnotia.vamp.mediation;

import android.content.Context;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import jp.obnotia.vamp.VAMPAd;
import jp.obnotia.vamp.util.ErrorLogger;

/**
 * Base of the adapters that drive an ad network's SDK. The caller sets it up with {@link #init},
 * then calls setAdParams, load (or resume), isReady, show and pause; the adapter reports back
 * through {@link #sendEvent}: 131072 ready, 262144 load failure, 65536 video start, 4 complete,
 * 8 dismissed, 16 show failure.
 */
public abstract class AdNetworkAdapter {

    /** Receives the adapter's events. */
    public interface Listener {
        void onEvent(int eventType, VAMPAd ad);
    }

    protected Context context;
    protected boolean debugMode;
    protected String sdkKey;
    /** Armed when an ad becomes ready, so that its start and its completion are each sent once. */
    protected boolean pendingVideoStart;
    protected boolean pendingComplete;

    private Listener listener;
    /**
     * Set only by sendEvent, so it follows the events sent, not the SDK's own state.
     */
    private boolean showing;

    /** Sets what the subclass reads; call it before setAdParams, which takes the sdkKey. */
    public void init(Context context, String sdkKey, boolean debugMode, Listener listener) {
        this.context = context;
        this.sdkKey = sdkKey;
        this.debugMode = debugMode;
        this.listener = listener;
    }

    public abstract void setAdParams(String adParams);

    /** False when the ad network's SDK is missing from the app. */
    public abstract boolean hasSdkClasses();

    public abstract String getAdNetworkName();

    public abstract boolean isSupported();

    public abstract boolean isReady();

    public abstract boolean supportsPreload();

    public abstract void load();

    public abstract boolean resume();

    public abstract void show();

    public abstract void pause();

    /** True from the video's start until the ad is dismissed or fails to show. */
    public boolean isShowing() {
        return showing;
    }

    protected void sendEvent(int eventType, VAMPAd ad) {
        // Ready arms both flags again, so each newly loaded ad may send its start and completion
        // once.
        if (eventType == 131072) {
            pendingVideoStart = true;
            pendingComplete = true;
        } else if (eventType == 65536) {
            showing = true;
        } else if (eventType == 8 || eventType == 16) {
            showing = false;
        }
        // The state changes even with no listener, so isShowing holds before init too.
        if (listener != null) {
            listener.onEvent(eventType, ad);
        }
    }

    /**
     * A proxy of the SDK's listener interface that hands the interface's calls to the handler and
     * answers equals, hashCode and toString itself, for the handlers return null for every call.
     */
    protected Object createProxy(final Class iface, final InvocationHandler handler) {
        return Proxy.newProxyInstance(iface.getClassLoader(), new Class[]{iface}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // Object's methods are no interface calls: a handler's null for hashCode would
                // fail on unboxing, and the proxy could not sit in a set or map.
                if (method.getDeclaringClass() == Object.class) {
                    switch (method.getName()) {
                        case "equals":
                            // Identity equality: the proxy equals only itself.
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        default:
                            return iface.getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
                    }
                }
                return handler.invoke(proxy, method, args);
            }
        });
    }

    /** The SDK lacks a class or member that the adapter looks up, or one of them threw. */
    protected void handleReflectionError(ReflectiveOperationException e) {
        // InvocationTargetException wraps what the SDK method threw, so its cause is logged
        // instead.
        Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
        ErrorLogger.logError(String.format("[%s] SDK call failed.", getAdNetworkName()), cause);
    }

    protected void handleError(Exception e) {
        ErrorLogger.logError(String.format("[%s] error.", getAdNetworkName()), e);
    }
}
