/*
 * Connects the VAMP mediation layer to the Tapjoy SDK, reaching every Tapjoy class and method by
 * name through reflection at runtime. load and resume open a Tapjoy activity session and call
 * connectSdk. If the SDK is not connected, connectSdk connects it, and the connect listener's
 * success leads to requestContent. If it is already connected, connectSdk requests content or
 * reports it ready. One placement object, created lazily by getPlacement, is shared by hasContent,
 * isReady, requestContent and show, and its listener turns request results and dismissal into
 * sendEvent codes. The loading flag, set by load and read by the callbacks, decides whether a
 * ready or failed result also ends the session through notifyActivityStop.
 */
package jp.obnotia.vamp.mediation.adnw;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

import jp.obnotia.vamp.AdResponse;
import jp.obnotia.vamp.VAMP;
import jp.obnotia.vamp.VAMPAd;
import jp.obnotia.vamp.VAMPError;
import jp.obnotia.vamp.util.ErrorInfo;
import jp.obnotia.vamp.util.ErrorLogger;
import jp.obnotia.vamp.mediation.AdNetworkAdapter;

public class TapjoyMediation extends AdNetworkAdapter {
    /**
     * Copied from sdkKey in setAdParams and passed as the key to the static connect call.
     */
    private String appKey = null;
    /**
     * Read from the "placement" entry of the ad params JSON and used when getPlacement first
     * builds the placement.
     */
    private String placementName = null;
    /**
     * Cached TJPlacement instance, typed as Object because its class is only known by name; it
     * stays null until getPlacement succeeds, and show and requestContent invoke on it directly.
     */
    private Object placement = null;
    // True while a preload started by load() is in progress; the activity session is stopped once it finishes.
    boolean loading = false;

    /**
     * Formats a TJError as "(code)message" from its public fields, so code 5 with message "x"
     * gives "(5)x". It returns an empty string when the class check fails or any reflective lookup
     * throws.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private static String getErrorMessage(Object error) {
        try {
            Class errorClass = Class.forName("com.tapjoy.TJError");
            if (error.getClass().isAssignableFrom(errorClass)) {
                Field codeField = errorClass.getField("code");
                Field messageField = errorClass.getField("message");
                return new StringBuilder().append("(").append(codeField.getInt(error)).append(")").append((String) messageField.get(error)).toString();
            }
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Receives TJPlacementVideoListener callbacks by method name while content plays; show
     * attaches a fresh instance before each showContent.
     */
    private class TJPlacementVideoListenerHandler implements InvocationHandler {

        private TapjoyMediation mediation;

        private TJPlacementVideoListenerHandler(TapjoyMediation mediation) {
            this.mediation = mediation;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String methodName = method.getName();
            ErrorLogger.logDebug(String.format("%s called.", methodName));
            int eventType;
            switch(methodName) {
                case "onVideoStart":
                    // The flag is cleared before sending, so a repeated onVideoStart sends no
                    // second event until the flag is set again.
                    if (pendingVideoStart) {
                        pendingVideoStart = false;
                        eventType = 65536;
                        sendEvent(eventType, new VAMPAd("Tapjoy"));
                    }
                    break;
                case "onVideoComplete":
                    if (pendingComplete) {
                        pendingComplete = false;
                        eventType = 4;
                        sendEvent(eventType, new VAMPAd("Tapjoy"));
                    }
                    break;
                case "onVideoError":
                    // Error code 3006 is sent with event 16 while an ad is showing, which is the
                    // code show also uses on failure. Otherwise it is sent with 262144, the code
                    // resume uses when loading fails.
                    if (TapjoyMediation.this.isShowing()) {
                        eventType = 16;
                    } else {
                        eventType = 262144;
                    }
                    VAMPAd ad = new VAMPAd("Tapjoy", 3006, VAMPError.ADNETWORK_ERROR);
                    sendEvent(eventType, ad);
                    break;
            }
            return null;
        }
    }

    /**
     * Receives TJPlacementListener callbacks for the cached placement. Only request failure,
     * content ready and dismissal send events; the other callbacks are logged and ignored.
     */
    private class TJPlacementListenerHandler implements InvocationHandler {

        private TapjoyMediation mediation;

        private TJPlacementListenerHandler(TapjoyMediation mediation) {
            this.mediation = mediation;
        }

        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String methodName = method.getName();
            ErrorLogger.logDebug(String.format("%s called.", methodName));
            int eventType;
            VAMPAd ad;
            switch (methodName) {
                case "onRequestSuccess":
                    break;
                case "onRequestFailure":
                    eventType = 262144;
                    // The TJError is taken from the second callback argument and turned into the
                    // text for the error info.
                    String message = getErrorMessage(args[1]);
                    ad = new VAMPAd("Tapjoy", 3001, VAMPError.ADNETWORK_ERROR, new ErrorInfo().setMessage(message));
                    sendEvent(eventType, ad);
                    // The session is stopped only for a request started by load. resume clears
                    // loading, so after resume the session stays open for showing.
                    if (loading) {
                        // With an Activity context the stop runs on its UI thread; otherwise it
                        // runs at once on the callback's thread.
                        if (TapjoyMediation.this.context instanceof Activity) {
                            ((Activity) TapjoyMediation.this.context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mediation.notifyActivityStop();
                                }
                            });
                        } else {
                            mediation.notifyActivityStop();
                        }
                    }
                    break;
                case "onContentReady":
                    // 131072 is the event this class sends whenever content is found ready,
                    // whether from here, connectSdk or resume.
                    eventType = 131072;
                    ad = new VAMPAd("Tapjoy");
                    sendEvent(eventType, ad);
                    if (loading) {
                        if (TapjoyMediation.this.context instanceof Activity) {
                            ((Activity) TapjoyMediation.this.context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mediation.notifyActivityStop();
                                }
                            });
                        } else {
                            mediation.notifyActivityStop();
                        }
                    }
                    break;
                case "onContentShow":
                    break;
                case "onContentDismiss":
                    // Dismissal of shown content is reported with event 8.
                    eventType = 8;
                    ad = new VAMPAd("Tapjoy");
                    sendEvent(eventType, ad);
                    break;
                case "onPurchaseRequest":
                    break;
                case "onRewardRequest":
                    break;
                default:
                    break;
            }
            return null;
        }
    }

    /**
     * Receives TJConnectListener callbacks from the connect call made in connectSdk.
     */
    private class TJConnectListenerHandler implements InvocationHandler {

        private TapjoyMediation mediation;

        private TJConnectListenerHandler(TapjoyMediation mediation) {
            this.mediation = mediation;
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {

            String methodName = method.getName();
            ErrorLogger.logDebug(String.format("%s called.", methodName));
            switch (methodName) {
                case "onConnectSuccess":
                    // Content is requested as soon as the connection succeeds; the result comes
                    // back through the placement listener, not here.
                    requestContent();
                    break;
                case "onConnectFailure":
                    // The event code is chosen as in onVideoError: 16 while showing, otherwise
                    // 262144, both with error code 3006.
                    int eventType = isShowing() ? 16 : 262144;
                    VAMPAd ad = new VAMPAd("Tapjoy", 3006, VAMPError.ADNETWORK_ERROR);
                    sendEvent(eventType, ad);
                    if (loading) {
                        if (TapjoyMediation.this.context instanceof Activity) {
                            ((Activity) TapjoyMediation.this.context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mediation.notifyActivityStop();
                                }
                            });
                        } else {
                            mediation.notifyActivityStop();
                        }
                    }
                    break;
            }
            return null;
        }
    }

    /**
     * Returns true only when a new connect call was issued. When the SDK is already connected it
     * requests content only if none is available yet, so cached content is not fetched again; when
     * a load finds that content ready already, it reports ready at once and stops the session.
     */
    private boolean connectSdk() throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        boolean called = false;
        if (isSdkConnected()) {
            if (!hasContent()) {
                requestContent();
            } else if (loading && isReady()) {
                // No request is made in this branch, so no callback will arrive; the ready event
                // and the session stop must be sent here directly.
                sendEvent(131072, new VAMPAd("Tapjoy"));
                notifyActivityStop();
            }
        } else {
            // The logging flag's key is read from a static field, and its value is the string
            // "true" or "false" from debugMode.
            Class flagClass = Class.forName("com.tapjoy.TapjoyConnectFlag");
            Field enableLoggingField = flagClass.getField("ENABLE_LOGGING");
            Object enableLoggingFlag = enableLoggingField.get(null);

            Hashtable<String, String> flags = new Hashtable();
            flags.put((String) enableLoggingFlag, Boolean.toString(debugMode));

            Class clazz = Class.forName("com.tapjoy.Tapjoy");
            Class listener = Class.forName("com.tapjoy.TJConnectListener");
            Method connect = clazz.getMethod("connect", Context.class, String.class, Hashtable.class, listener);
            TJConnectListenerHandler handler = new TJConnectListenerHandler(this);
            Object connectListener = createProxy(listener, handler);

            // connect is static, so the receiver is null; the proxy listener routes
            // onConnectSuccess and onConnectFailure to TJConnectListenerHandler.
            connect.invoke(null, context, appKey, flags, connectListener);
            called = true;
            ErrorLogger.logDebug(String.format("[%s] initialize called.(debugMode:%b, sdkKey:%s)", "Tapjoy", debugMode, appKey));
        }
        return called;
    }

    /**
     * Opens the Tapjoy activity session for the context; load and resume call it before any
     * connect or request.
     */
    private void notifyActivityStart() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class clazz = Class.forName("com.tapjoy.Tapjoy");
        Method onActivityStart = clazz.getMethod("onActivityStart", Activity.class);
        onActivityStart.invoke(null, context);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    final void notifyActivityStop() {
        try {
            Class clazz = Class.forName("com.tapjoy.Tapjoy");
            Method onActivityStop = clazz.getMethod("onActivityStop", Activity.class);
            onActivityStop.invoke(null, context);
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            handleReflectionError(e);
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Asks the static Tapjoy.isConnected and unboxes its Boolean result.
     */
    private static boolean isSdkConnected() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class clazz = Class.forName("com.tapjoy.Tapjoy");
        Method isConnected = clazz.getMethod("isConnected");
        return (boolean) isConnected.invoke(null);
    }

    /**
     * Returns false when no placement could be obtained. Calling it creates the placement as a
     * side effect.
     */
    private boolean hasContent() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        boolean isContentAvailable = false;
        Object tjPlacement = getPlacement();
        if (tjPlacement != null) {
            Class clazz = Class.forName("com.tapjoy.TJPlacement");
            Method isContentAvailableMethod = clazz.getMethod("isContentAvailable");
            isContentAvailable = (boolean) isContentAvailableMethod.invoke(tjPlacement);
        }
        return isContentAvailable;
    }

    /**
     * The placement and its listener proxy are created only on the first successful call. If
     * Tapjoy returns null the field stays null, and the next call tries again.
     */
    private Object getPlacement() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class tapjoyClazz = Class.forName("com.tapjoy.Tapjoy");
        if (placement == null) {
            Class listener = Class.forName("com.tapjoy.TJPlacementListener");
            TJPlacementListenerHandler handler = new TJPlacementListenerHandler(this);
            Object placementListener = createProxy(listener, handler);
            Method getPlacement = tapjoyClazz.getMethod("getPlacement", String.class, listener);
            placement = getPlacement.invoke(null, placementName, placementListener);

            Class clazz = Class.forName("com.tapjoy.TJPlacement");
            Method setMediationName = clazz.getMethod("setMediationName", String.class);
            // The mediation name and adapter version are set once, right after creation, before
            // any request is made on the placement.
            setMediationName.invoke(placement, "ad-generation");
            Method setAdapterVersion = clazz.getMethod("setAdapterVersion", String.class);
            setAdapterVersion.invoke(placement, VAMP.SDKVersion());
        }
        return placement;
    }

    @Override
    public final void setAdParams(String adParams) {
        // The app key comes from sdkKey rather than from adParams; only the placement name is read
        // from the JSON.
        appKey = sdkKey;
        placementName = AdResponse.parseJson(adParams).optString("placement");
    }

    @Override
    public final boolean hasSdkClasses() {
        // Returns false if any one of the seven Tapjoy classes cannot be loaded.
        boolean ok = true;
        try {
            Class.forName("com.tapjoy.Tapjoy");
            Class.forName("com.tapjoy.TJPlacementVideoListener");
            Class.forName("com.tapjoy.TJConnectListener");
            Class.forName("com.tapjoy.TJPlacement");
            Class.forName("com.tapjoy.TJPlacementListener");
            Class.forName("com.tapjoy.TapjoyConnectFlag");
            Class.forName("com.tapjoy.TJError");
        } catch (ClassNotFoundException e) {
            ok = false;
        }
        return ok;
    }

    @Override
    public final String getAdNetworkName() {
        return "Tapjoy";
    }

    @Override
    public final boolean isSupported() {
        // The adapter is offered only on API level 11 and above.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public final boolean isReady() {
        // Ready needs three checks in order: SDK connected, content available, then content ready.
        // Any reflective failure is reported and gives false.
        try {
            if (isSdkConnected()) {
                if (hasContent()) {
                    Object tjPlacement = getPlacement();
                    if (tjPlacement != null) {
                        Class clazz = Class.forName("com.tapjoy.TJPlacement");
                        Method isContentReadyMethod = clazz.getMethod("isContentReady");
                        return (boolean) isContentReadyMethod.invoke(tjPlacement);
                    }
                }
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            handleReflectionError(e);
        } catch (Exception e) {
            handleError(e);
        }
        return false;
    }

    @Override
    public final boolean supportsPreload() {
        return true;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public final void load() {
        try {
            // The flag is set before connectSdk because connectSdk and the listener callbacks read
            // it to decide whether to stop the session.
            loading = true;
            notifyActivityStart();
            connectSdk();
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            handleReflectionError(e);
        } catch (Exception e) {
            handleError(e);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public final boolean resume() {
        try {
            // Clearing the flag keeps the session open after resume, since the ready and failure
            // callbacks then skip notifyActivityStop.
            loading = false;
            notifyActivityStart();
            if (isReady()) {
                // The ready event is posted to the current thread's looper, so it is delivered
                // after resume has returned true.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        sendEvent(131072, new VAMPAd("Tapjoy"));
                    }
                });
            } else {
                connectSdk();
            }
            return true;
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            handleReflectionError(e);
        } catch (Exception e) {
            handleError(e);
        }
        // This is reached only when an exception was caught above; the failure is reported as
        // event 262144 and resume returns false.
        sendEvent(262144, new VAMPAd("Tapjoy", 3001, VAMPError.ADNETWORK_ERROR, new ErrorInfo().setMessage("load process error.")));
        return false;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public final void show() {
        try {
            // isReady also makes sure placement is set, so the direct use of the field below finds
            // a placement.
            if (isReady()) {
                Class clazz = Class.forName("com.tapjoy.TJPlacement");
                Class listener = Class.forName("com.tapjoy.TJPlacementVideoListener");

                TJPlacementVideoListenerHandler handler = new TJPlacementVideoListenerHandler(this);
                Object placementVideoListener = createProxy(listener, handler);

                Method setVideoListener = clazz.getMethod("setVideoListener", listener);
                // A new video listener is attached on each show so that video start, completion
                // and errors of this showing reach TJPlacementVideoListenerHandler.
                setVideoListener.invoke(placement, placementVideoListener);

                Method showContent = clazz.getMethod("showContent");
                showContent.invoke(placement);
                return;
            }
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            handleReflectionError(e);
        } catch (Exception e) {
            handleError(e);
        }
        // This is reached when the content is not ready or an exception was caught; it sends event
        // 16 with error code 3002.
        sendEvent(16, new VAMPAd("Tapjoy", 3002, VAMPError.ADNETWORK_ERROR, new ErrorInfo().setMessage("start process error.")));
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public final void pause() {
        // Ends the activity session opened by load or resume.
        notifyActivityStop();
    }

    /**
     * getPlacement creates the placement on first use. The request's result is delivered later to
     * TJPlacementListenerHandler, and when no placement can be obtained the error is only logged.
     */
    protected final void requestContent() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        if (getPlacement() != null) {
            Class clazz = Class.forName("com.tapjoy.TJPlacement");
            Method requestContentMethod = clazz.getMethod("requestContent");
            requestContentMethod.invoke(placement);
        } else {
            ErrorLogger.logError("request error. placement is null.");
        }
    }

}
