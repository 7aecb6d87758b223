/*
 * Stand-in for the game's native side (its C++ library, which is not rebuilt here): what the
 * JNI natives of the Java code hand to the engine is recorded here, and printed, so that a run
 * can read what the game would have received.
 */
package com.hg.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Engine {

  /** One native callback as NativeMessageHandler hands it on. */
  public static final class Callback {
    public final int object;
    public final int method;
    public final String module;
    public final String[] args;
    public final byte[] data;

    Callback(int object, int method, String module, String[] args, byte[] data) {
      this.object = object;
      this.method = method;
      this.module = module;
      this.args = args;
      this.data = data;
    }

    @Override
    public String toString() {
      return "callback " + object + " " + method + " '" + module + "' " + Arrays.toString(args)
          + (data == null ? "" : " " + data.length + " bytes");
    }
  }

  public static final List<Callback> callbacks = new ArrayList<>();
  /** Every call in the order received, as printed. */
  public static final List<String> calls = new ArrayList<>();

  private Engine() {
  }

  static synchronized void callback(int object, int method, String module, String[] args, byte[] data) {
    Callback callback = new Callback(object, method, module, args, data);
    callbacks.add(callback);
    record(callback.toString());
  }

  static synchronized void record(String call) {
    calls.add(call);
    System.out.println("[engine] " + call);
  }

  public static synchronized void reset() {
    callbacks.clear();
    calls.clear();
  }

  /** The callbacks received for one callback object (a manager's handle). */
  public static synchronized List<Callback> callbacksFor(int object) {
    List<Callback> found = new ArrayList<>();
    for (Callback callback : callbacks) {
      if (callback.object == object) {
        found.add(callback);
      }
    }
    return found;
  }

  /** The codes and arguments received for one callback object, as "code" or "code:arg,arg". */
  public static synchronized List<String> codesFor(int object) {
    List<String> codes = new ArrayList<>();
    for (Callback callback : callbacksFor(object)) {
      codes.add(callback.method + (callback.args == null ? "" : ":" + String.join(",", callback.args)));
    }
    return codes;
  }

  /** The calls that start with the given text. */
  public static synchronized List<String> callsStartingWith(String prefix) {
    List<String> found = new ArrayList<>();
    for (String call : calls) {
      if (call.startsWith(prefix)) {
        found.add(call);
      }
    }
    return found;
  }

}
