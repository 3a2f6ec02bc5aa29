// Host stand-in for React Native's bridge and the JavaScript side behind it, which cannot run on
// the JVM. It does what the bridge does for the app's packages: builds a ReactApplicationContext
// on the activity, creates the native modules (TurboReactPackage ones when first asked for) and
// the view managers, initializes the modules, and records and prints every event sent to
// JavaScript.
package com.garvomex.host;

import android.app.Activity;
import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class JsBridge {
  /** An event that reached JavaScript: its name, its data, the view's id for a view event, and the thread it came from. */
  public static final class Event {
    public final String name;
    public final Object data;
    public final Integer viewTag;
    public final String thread = Thread.currentThread().getName();

    Event(String name, Object data, Integer viewTag) {
      this.name = name;
      this.data = data;
      this.viewTag = viewTag;
    }
  }

  public static final List<Event> events = Collections.synchronizedList(new ArrayList<>());

  public final ReactApplicationContext context;
  public final Map<String, NativeModule> modules = new LinkedHashMap<>();
  public final Map<String, ViewManager> viewManagers = new LinkedHashMap<>();
  private final List<ReactPackage> packages;

  public JsBridge(Activity activity, List<ReactPackage> packages) {
    this.packages = packages;
    context = new ReactApplicationContext(activity);
    ReactQueueConfigurationImpl queues = ReactQueueConfigurationImpl.create(
        ReactQueueConfigurationSpec.createDefault(), e -> { throw new RuntimeException(e); });
    context.initializeWithInstance((CatalystInstance) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {CatalystInstance.class}, (proxy, method, args) -> {
          switch (method.getName()) {
            case "getReactQueueConfiguration": return queues;
            case "getJSModule": return jsModule((Class<?>) args[0]);
            case "getNativeModule": return args[0] instanceof String ? modules.get(args[0]) : nativeModule((Class<?>) args[0]);
            case "hasNativeModule": return nativeModule((Class<?>) args[0]) != null;
            case "getNativeModules": return modules.values();
            // Every other CatalystInstance call does nothing in this stub and answers false or
            // null, unlike React Native, where calls such as callFunction reach the JavaScript
            // engine.
            default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
          }
        }));
    context.onHostResume(activity);
    for (ReactPackage reactPackage : packages) {
      if (!(reactPackage instanceof TurboReactPackage)) {
        for (NativeModule module : reactPackage.createNativeModules(context)) {
          modules.put(module.getName(), module);
        }
      }
      for (ViewManager manager : reactPackage.createViewManagers(context)) {
        viewManagers.put(manager.getName(), manager);
      }
    }
    new ArrayList<>(modules.values()).forEach(NativeModule::initialize);
  }

  /** A context for views, as a React root gives its view managers. */
  public ThemedReactContext themedContext(Activity activity) {
    return new ThemedReactContext(context, activity, null, -1);
  }

  private Object jsModule(Class<?> jsInterface) {
    return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {jsInterface}, (proxy, method, args) -> {
      // Here JavaScript calls are printed and recorded rather than sent on. receiveEvent's
      // arguments are the view tag, name and data, while emit's are the name and optional data.
      Event event = method.getName().equals("receiveEvent")
          ? new Event((String) args[1], args[2], (Integer) args[0])
          : new Event((String) args[0], args.length > 1 ? args[1] : null, null);
      System.out.println("JS <- " + jsInterface.getSimpleName() + "." + method.getName() + " "
          + event.name + " " + event.data + (event.viewTag != null ? " (view " + event.viewTag + ")" : ""));
      events.add(event);
      return null;
    });
  }

  private synchronized NativeModule nativeModule(Class<?> type) {
    for (NativeModule module : modules.values()) {
      if (type.isInstance(module)) return module;
    }
    for (Map.Entry<ReactModuleInfo, TurboReactPackage> turbo : turboModules().entrySet()) {
      if (turbo.getKey().className().equals(type.getName())) {
        NativeModule module = turbo.getValue().getModule(turbo.getKey().name(), context);
        modules.put(module.getName(), module);
        module.initialize();
        return module;
      }
    }
    return null;
  }

  /** The modules that TurboReactPackages create when first asked for, each with its package. */
  private Map<ReactModuleInfo, TurboReactPackage> turboModules() {
    Map<ReactModuleInfo, TurboReactPackage> infos = new LinkedHashMap<>();
    for (ReactPackage reactPackage : packages) {
      if (reactPackage instanceof TurboReactPackage) {
        TurboReactPackage turbo = (TurboReactPackage) reactPackage;
        turbo.getReactModuleInfoProvider().getReactModuleInfos().values().forEach(info -> infos.put(info, turbo));
      }
    }
    return infos;
  }

  /** The module names JavaScript sees: the created modules, then those created when first asked for. */
  public List<String> moduleNames() {
    List<String> names = new ArrayList<>(modules.keySet());
    for (ReactModuleInfo info : turboModules().keySet()) {
      if (!names.contains(info.name())) names.add(info.name());
    }
    return names;
  }
}
