import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test harness: runs a MIDlet (by default the game's GMIDlet) inside MicroEmulator, headless,
 * on a resizable 240x320 device, the way org.microemu.app.Headless does. The MIDlet's classes are
 * loaded by MicroEmulator's own MIDlet class loader, so the game is reached only through this
 * class (get/set/call by field path), never through the test's own copy of the game classes.
 * Record stores live in memory: each start() begins with an empty RMS; restart() keeps it.
 */
public final class Phone implements AutoCloseable {

   /** Nokia FullCanvas key codes. */
   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
         SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42, POUND = 35, NUM0 = 48;

   /** A condition on the running MIDlet, polled by waitFor. */
   public interface Check {
      /**
       * May throw, so a condition can read fields that are not set yet; waitFor keeps polling.
       */
      boolean ok() throws Exception;
   }

   /** The open Phone, to which the MIDlet's exceptions are reported. */
   private static volatile Phone current;

   static {
      // what the emulator logs: MIDletThread logs what ends a MIDlet thread
      Logger.addAppender(new LoggerAppender() {
         public void append(LoggingEvent e) {
            // Only errors, or events that carry a throwable, are printed; a throwable also becomes
            // the failure.
            if (e.getThrowable() != null || e.getLevel() >= LoggingEvent.ERROR) {
               System.err.println("[microemu] " + e.getMessage());
               if (e.getThrowable() != null) {
                  record("[microemu] " + e.getMessage(), e.getThrowable());
                  e.getThrowable().printStackTrace();
               }
            }
         }
      });
      // the event thread (keyPressed...) does not catch what the MIDlet throws
      Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
         public void uncaughtException(Thread t, Throwable e) {
            // Handles whatever no thread catches, JVM-wide, which covers the event thread
            // delivering keys.
            record("exception in thread " + t.getName(), e);
            System.err.println("exception in thread " + t.getName());
            e.printStackTrace();
         }
      });
      // printed exceptions: the emulator prints what paint() throws, the game what its loop catches
      System.setOut(new Watch(System.out));
      System.setErr(new Watch(System.err));
   }

   private static final class Watch extends PrintStream {
      Watch(PrintStream out) {
         // Auto-flush, so output interleaves with the emulator's in order.
         super(out, true);
      }

      @Override
      public void println(Object x) {
         // The emulator's media classes print sequencer errors on machines without sound; those
         // are not recorded.
         if (x instanceof Throwable && !inMediaPlayer()) {
            record("printed on " + Thread.currentThread().getName(), (Throwable) x);
         }
         super.println(x);
      }
   }

   /**
    * The emulator's MIDI player prints, and swallows, that it cannot open a sequencer where the
    * machine has no sound device (as on CI): that is the machine, not the MIDlet.
    */
   private static boolean inMediaPlayer() {
      // True when any frame of the current stack is in javax.microedition.media.
      for (StackTraceElement f : new Throwable().getStackTrace()) {
         if (f.getClassName().startsWith("javax.microedition.media.")) {
            return true;
         }
      }
      return false;
   }

   private static void record(String what, Throwable e) {
      Phone p = current;
      // Only the first failure is kept; with no open Phone (between close and the next start) it
      // is dropped.
      if (p != null && p.failure == null) {
         p.failure = new AssertionError("MIDlet failed: " + what + ": " + e, e);
      }
   }

   /**
    * Volatile: written from MIDlet and event threads, read by waitFor on the test thread.
    */
   private volatile AssertionError failure;
   private final String midletClass;
   private final RecordStoreManager rms;
   private final MIDletContext context;
   private final MIDlet midlet;
   private final ClassLoader loader;
   private final J2SEInputMethod input;
   private final List<J2SEButton> buttons = new ArrayList<J2SEButton>();

   private Phone(String midletClass, RecordStoreManager rms) throws Exception {
      // Set before Headless is built so the emulator's AWT use needs no display.
      System.setProperty("java.awt.headless", "true");
      this.midletClass = midletClass;
      this.rms = rms;
      // Headless holds its Common in a private field, reached by reflection.
      Field f = Headless.class.getDeclaredField("emulator");
      f.setAccessible(true);
      Common common = (Common) f.get(new Headless());
      List<String> args = new ArrayList<String>(Arrays.asList(
            "--resizableDevice", "240", "320", "--quiet", midletClass));
      common.initParams(args, new DeviceEntry("Default device", null,
            "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
      // Set before initMIDlet, so the MIDlet's record stores live in this manager.
      common.setRecordStoreManager(rms);
      // Set before the MIDlet starts, so an exception during its start is recorded and reported
      // below.
      current = this;
      common.initMIDlet(true);
      midlet = MIDletBridge.getCurrentMIDlet();
      // Null or another class means the requested MIDlet did not start.
      if (midlet == null || !midlet.getClass().getName().equals(midletClass)) {
         throw new IllegalStateException("MIDlet " + midletClass + " did not start", failure);
      }
      context = MIDletBridge.getMIDletContext(midlet);
      // type() loads classes through this loader, giving the classes the MIDlet itself uses.
      loader = midlet.getClass().getClassLoader();
      input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
      // Only J2SEButtons are kept; button() looks key codes up among them.
      for (Object b : DeviceFactory.getDevice().getButtons()) {
         if (b instanceof J2SEButton) {
            buttons.add((J2SEButton) b);
         }
      }
   }

   /** Starts the game (GMIDlet) with an empty RMS. */
   public static Phone start() throws Exception {
      return start("GMIDlet");
   }

   public static Phone start(String midletClass) throws Exception {
      // A fresh MemoryRecordStoreManager is an empty RMS.
      return new Phone(midletClass, new MemoryRecordStoreManager());
   }

   /** Closes this MIDlet and starts it afresh on the same record stores (what a phone keeps). */
   public Phone restart() throws Exception {
      close();
      // Passing the same manager keeps every record store.
      return new Phone(midletClass, rms);
   }

   public MIDlet midlet() {
      return midlet;
   }

   /** A class as the running MIDlet sees it (loaded by the MIDlet class loader). */
   public Class<?> type(String name) throws ClassNotFoundException {
      // Initialising true runs static initialisers in the MIDlet's loader if they have not run.
      return Class.forName(name, true, loader);
   }

   // ---- keys, through the device's input method as the emulator's own UI delivers them

   public void press(int keyCode) {
      // The char goes along with the button: '*' for STAR (42), '\0' for UP (-1).
      input.buttonPressed(button(keyCode), keyChar(keyCode));
   }

   public void release(int keyCode) {
      input.buttonReleased(button(keyCode), keyChar(keyCode));
   }

   /** Presses a key, holds it 200 ms (two game ticks of 83 ms), releases it and lets 200 ms pass. */
   public void tap(int keyCode) throws InterruptedException {
      tap(keyCode, 200);
   }

   public void tap(int keyCode, long ms) throws InterruptedException {
      press(keyCode);
      Thread.sleep(ms);
      release(keyCode);
      // The second wait gives the game time to take the release.
      Thread.sleep(ms);
   }

   private J2SEButton button(int keyCode) {
      for (J2SEButton b : buttons) {
         if (b.getKeyCode() == keyCode) {
            return b;
         }
      }
      // Key codes the device does not map fail at once instead of being lost.
      throw new IllegalArgumentException("device has no key " + keyCode);
   }

   private static char keyChar(int keyCode) {
      // Positive codes are characters, so 42 gives '*' and 35 gives '#'; negative navigation and
      // soft keys have none.
      return keyCode > 0 ? (char) keyCode : '\0';
   }

   // ---- waiting

   /**
    * The first exception of the MIDlet since start (or clearFailure): thrown out of a MIDlet
    * thread or the event thread, or printed (what paint() throws, what the game loop catches).
    */
   public AssertionError failure() {
      return failure;
   }

   public void clearFailure() {
      failure = null;
   }

   /**
    * Polls cond every 10 ms until it holds; fails with what after timeoutMs, or at once
    * when the MIDlet has failed (see failure()).
    */
   public void waitFor(String what, long timeoutMs, Check cond) throws Exception {
      long end = System.currentTimeMillis() + timeoutMs;
      Exception last = null;
      while (true) {
         // Checked before every poll, so a MIDlet failure ends the wait at once.
         if (failure != null) {
            throw failure;
         }
         try {
            if (cond.ok()) {
               return;
            }
            // Only an exception from the latest poll is attached as the cause.
            last = null;
         } catch (Exception e) {
            last = e; // e.g. a field on the way is still null
         }
         // The condition is always tried at least once, even with a timeout of 0.
         if (System.currentTimeMillis() > end) {
            AssertionError err = new AssertionError("timed out after " + timeoutMs + " ms waiting for " + what);
            if (last != null) {
               err.initCause(last);
            }
            throw err;
         }
         Thread.sleep(10);
      }
   }

   /** Waits until the field path holds expected (numbers of any width compare by value). */
   public void waitFor(final String path, final Object expected, long timeoutMs) throws Exception {
      try {
         waitFor(path + " == " + expected, timeoutMs, new Check() {
            public boolean ok() throws Exception {
               Object v = get(path);
               // Compared by longValue, so a byte field holding 6 matches an expected Integer 6,
               // where Byte.equals(Integer) is false.
               return v instanceof Number && expected instanceof Number
                     ? ((Number) v).longValue() == ((Number) expected).longValue() : expected.equals(v);
            }
         });
      } catch (AssertionError e) {
         // The MIDlet's own failure is passed on unchanged.
         if (e == failure) {
            throw e;
         }
         Object last;
         try {
            // Reads the path once more so the message shows its value, or the exception the read
            // threw.
            last = get(path);
         } catch (Exception x) {
            last = x;
         }
         throw new AssertionError(e.getMessage() + ", is " + last, e.getCause());
      }
   }

   // ---- fields and methods of the running MIDlet, by path

   /**
    * Reads "Class.field.field[2].field": the first segment is a class of the MIDlet
    * (default package, or the shortest dotted prefix that names a class), then static,
    * then instance fields of any visibility; "[n]" indexes an array, "length" is an array's length.
    */
   public Object get(String path) throws Exception {
      Object[] start = root(path);
      return get(start[0], (String) start[1]);
   }

   /** Reads a field path from an object got earlier (e.g. from get). */
   public Object get(Object target, String path) throws Exception {
      Object o = target;
      // A bare class name leaves an empty rest, and the Class itself is returned.
      if (path.length() == 0) {
         return o;
      }
      for (String seg : path.split("\\.")) {
         o = step(o, seg);
      }
      return o;
   }

   public int getInt(String path) throws Exception {
      return ((Number) get(path)).intValue();
   }

   public boolean getBool(String path) throws Exception {
      // A null or non-boolean value throws here, not false.
      return (Boolean) get(path);
   }

   /** Writes the last field of a path, e.g. set("GameUtil.canvas.state", 3). */
   public void set(String path, Object value) throws Exception {
      int dot = path.lastIndexOf('.');
      // The path needs at least one dot; an owner that is a Class means a static field.
      Object owner = get(path.substring(0, dot));
      String name = path.substring(dot + 1);
      Field f = field(owner instanceof Class ? (Class<?>) owner : owner.getClass(), name);
      // Field.set unboxes and widens, so an Integer fits an int or long field but not a byte one.
      f.set(owner instanceof Class ? null : owner, value);
   }

   /**
    * Calls a method on an object, or a static one when target is a Class or a class name
    * of the MIDlet; picks the method by name and argument count. Runs on the calling thread.
    */
   public Object call(Object target, String method, Object... args) throws Exception {
      if (target instanceof String) {
         target = type((String) target);
      }
      Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
      // Subclasses first; the first method with the right name and argument count wins, so
      // overloads of equal count are not told apart.
      for (Class<?> k = c; k != null; k = k.getSuperclass()) {
         for (Method m : k.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
               m.setAccessible(true);
               // A static method ignores target.
               return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : target, args);
            }
         }
      }
      throw new NoSuchMethodException(c.getName() + "." + method + "/" + args.length);
   }

   private Object[] root(String path) throws ClassNotFoundException {
      int dot = -1;
      while (true) {
         // Tries ever longer prefixes: "GameUtil.canvas.state" gives class GameUtil and rest
         // "canvas.state".
         dot = path.indexOf('.', dot + 1);
         String name = dot < 0 ? path : path.substring(0, dot);
         try {
            return new Object[] {type(name), dot < 0 ? "" : path.substring(dot + 1)};
         } catch (ClassNotFoundException e) {
            // No dot left means no prefix named a class.
            if (dot < 0) {
               throw e;
            }
         }
      }
   }

   private static Object step(Object o, String seg) throws Exception {
      // "a[2][3]" is field a, then index 2, then index 3; a segment starting with '[' indexes the
      // current object.
      int br = seg.indexOf('[');
      String name = br < 0 ? seg : seg.substring(0, br);
      if (name.length() > 0) {
         if (o == null) {
            throw new NullPointerException("null before ." + name);
         }
         // "length" is taken as an array's length only on an array; otherwise it is looked up as a
         // field.
         if (name.equals("length") && o.getClass().isArray()) {
            o = Array.getLength(o);
         } else if (o instanceof Class) {
            o = field((Class<?>) o, name).get(null);
         } else {
            o = field(o.getClass(), name).get(o);
         }
      }
      while (br >= 0) {
         int end = seg.indexOf(']', br);
         o = Array.get(o, Integer.parseInt(seg.substring(br + 1, end)));
         br = seg.indexOf('[', end);
      }
      return o;
   }

   private static Field field(Class<?> c, String name) throws NoSuchFieldException {
      // Superclasses too, so inherited fields are found; setAccessible opens private ones.
      for (Class<?> k = c; k != null; k = k.getSuperclass()) {
         try {
            Field f = k.getDeclaredField(name);
            f.setAccessible(true);
            return f;
         } catch (NoSuchFieldException e) {
            // look in the superclass
         }
      }
      throw new NoSuchFieldException(c.getName() + "." + name);
   }

   // ---- teardown

   /**
    * Destroys the MIDlet as the emulator does (destroyApp, then its context: media players
    * closed), interrupts its threads and waits up to 1 s for them; any thread still running
    * after that is stopped, so that the next start() has the emulator to itself.
    */
   @Override
   public void close() throws Exception {
      // Cleared first, so exceptions thrown while tearing down are not recorded.
      current = null;
      // MIDletThread maps threads by this context, so they are listed before the context goes.
      List<Thread> threads = midletThreads();
      try {
         context.getMIDletAccess().destroyApp(true);
      } catch (Exception e) {
         // a MIDlet may refuse; it is torn down all the same
      }
      MIDletBridge.destroyMIDletContext(context);
      // One deadline shared by all joins; Math.max keeps each wait at least 1 ms, as join(0) would
      // wait forever.
      long end = System.currentTimeMillis() + 1000;
      for (Thread t : threads) {
         t.interrupt();
      }
      for (Thread t : threads) {
         t.join(Math.max(1, end - System.currentTimeMillis()));
         if (t.isAlive()) {
            stop(t);
         }
      }
      input.dispose();
      // The input method's delay Timer is cancelled so its thread does not outlive this Phone.
      Field timer = J2SEInputMethod.class.getDeclaredField("keyReleasedDelayTimer");
      timer.setAccessible(true);
      ((java.util.Timer) timer.get(input)).cancel();
      // The next Phone's constructor reads the current MIDlet to see whether its own started.
      MIDletBridge.setCurrentMIDlet(null);
   }

   private List<Thread> midletThreads() throws Exception {
      List<Thread> list = new ArrayList<Thread>();
      Field f = MIDletThread.class.getDeclaredField("midlets");
      f.setAccessible(true);
      // Static map: context to a map whose keys are that MIDlet's threads.
      Map<?, ?> all = (Map<?, ?>) f.get(null);
      // MIDlet threads change this map as they start and end.
      synchronized (all) {
         Object threads = all.get(context);
         // No entry for the context gives an empty list.
         if (threads instanceof Map) {
            for (Object t : ((Map<?, ?>) threads).keySet()) {
               if (t instanceof Thread) {
                  list.add((Thread) t);
               }
            }
         }
      }
      return list;
   }

   @SuppressWarnings("deprecation")
   private static void stop(Thread t) throws InterruptedException {
      try {
         t.stop();
      } catch (UnsupportedOperationException e) {
         t.interrupt(); // Java 20+: no stop, the thread is left to end by itself
      }
      // Waits up to 1 s for the stopped or interrupted thread to end.
      t.join(1000);
   }
}
