/*
 * Runs each evaluated script in a fresh Rhino scope that holds only the standard objects and the
 * registered interfaces, so there is no window, document or page, as a WebView has. An interface
 * added here is visible to the very next script, whereas a WebView exposes it only after the next
 * page load.
 */
package com.cydario.calendar;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the WebView's JavaScript engine under Robolectric, whose WebView runs no script:
 * a shadow of WebView that runs what evaluateJavascript is given in Rhino (org.mozilla:rhino), on
 * a thread of its own as a WebView's JavaScript runs beside the main thread, with each object given
 * to addJavascriptInterface exposed under its name (its @JavascriptInterface methods only). All
 * else (loadData, loadUrl, settings, destroy) is Robolectric's ShadowWebView.
 */
@Implements(WebView.class)
public class ShadowScriptWebView extends ShadowWebView {

    private final Map<String, Object> interfaces = new LinkedHashMap<>();

    @Implementation
    @Override
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        interfaces.put(name, object);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(final String script, final ValueCallback<String> resultCallback) {
        super.evaluateJavascript(script, resultCallback);
        final Map<String, Object> exposed = new LinkedHashMap<>(interfaces);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String json = "null";
                Context context = Context.enter();
                try {
                    context.setOptimizationLevel(-1);
                    context.setLanguageVersion(Context.VERSION_ES6);
                    // Globals set by one script are gone in the next, unlike a WebView, where
                    // scripts share the page's global object.
                    Scriptable scope = context.initStandardObjects();
                    for (Map.Entry<String, Object> entry : exposed.entrySet())
                        ScriptableObject.putProperty(scope, entry.getKey(), expose(context, scope, entry.getValue()));
                    Object result = context.evaluateString(scope, script, "evaluateJavascript", 1, null);
                    Object stringified = NativeJSON.stringify(context, scope, result, null, null);
                    if (stringified instanceof CharSequence) json = stringified.toString();
                } catch (RhinoException e) {
                    // a script error ends the script, as in a WebView; the result stays null
                } finally {
                    Context.exit();
                }
                if (resultCallback != null) {
                    final String value = json;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            resultCallback.onReceiveValue(value);
                        }
                    });
                }
            }
        }, "JavaScript");
        thread.setDaemon(true);
        thread.start();
    }

    /** A script object whose functions call the object's @JavascriptInterface methods. */
    private static Scriptable expose(Context context, final Scriptable scope, final Object object) {
        Scriptable exposed = context.newObject(scope);
        for (final Method method : object.getClass().getMethods()) {
            if (!method.isAnnotationPresent(JavascriptInterface.class)) continue;
            BaseFunction function = new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable callScope, Scriptable thisObject, Object[] args) {
                    Class<?>[] types = method.getParameterTypes();
                    Object[] values = new Object[types.length];
                    for (int i = 0; i < types.length; i++)
                        values[i] = Context.jsToJava(i < args.length ? args[i] : Undefined.instance, types[i]);
                    try {
                        Object result = method.invoke(object, values);
                        return method.getReturnType() == void.class ? Undefined.instance : Context.javaToJS(result, scope);
                    } catch (InvocationTargetException e) {
                        throw Context.throwAsScriptRuntimeEx(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw Context.throwAsScriptRuntimeEx(e);
                    }
                }
            };
            function.setParentScope(scope);
            function.setPrototype(ScriptableObject.getFunctionPrototype(scope));
            ScriptableObject.putProperty(exposed, method.getName(), function);
        }
        return exposed;
    }
}
