/*
 * Wraps one native effect handle reached through JNA and passes audio through it. The static block
 * points the library search paths at the application's lib/native/win-x64 folder and then loads
 * the shared library, so all instances share one binding. Construction checks the format and
 * creates a handle. load replaces that handle with a fresh one before loading the script, and
 * reset and close free it. process copies the caller's array into a reusable native buffer, runs
 * the native call on it in place, and copies the result back.
 */
package DrabeRel.Jsfx;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;

import java.nio.file.Path;

/**
 * NativeJsfxChain — Java side of the qup_ysfx bridge.
 *
 * <p>Holds one native ysfx handle.</p>
 */
public final class NativeJsfxChain implements JsfxChain {

  private static final Lib LIB;

  static {
    // Prepend the native dir to both java.library.path and jna.library.path,
    // clear sys_paths so the JVM re-evaluates, then load.
    String base = System.getProperty("user.dir");
    // The path is relative to the working directory, so the library is found only when the process
    // starts in the application root.
    String nativePath = base + "/lib/native/win-x64";
    String currentPath = System.getProperty("java.library.path", "");
    if (!currentPath.contains(nativePath)) {
      System.setProperty("java.library.path", nativePath + ";" + currentPath);
      try {
        // Nulling the cached sys_paths makes the class loader rebuild its search list from the
        // updated property. Any reflection failure is swallowed and loading continues.
        java.lang.reflect.Field f =
            ClassLoader.class.getDeclaredField("sys_paths");
        f.setAccessible(true);
        f.set(null, null);
      } catch (Exception ignored) {}
    }
    String existingJna = System.getProperty("jna.library.path", "");
    if (!existingJna.contains(nativePath)) {
      System.setProperty("jna.library.path",
          nativePath + (existingJna.isEmpty() ? "" : ";" + existingJna));
    }
    // Throws during class initialisation if the library cannot be found, which leaves the class
    // unusable.
    LIB = Native.load("qup_ysfx_jna", Lib.class);
  }

  /**
   * Method names and parameter order must match the exported native symbols exactly, because JNA
   * binds by name.
   */
  private interface Lib extends Library {
    com.sun.jna.Pointer qup_ysfx_create(double sample_rate, int channels);
    int  qup_ysfx_load_file(com.sun.jna.Pointer handle, String jsfxPath);
    void qup_ysfx_process_stereo_interleaved(com.sun.jna.Pointer handle,
                                              com.sun.jna.Pointer buf,
                                              int frame_count);
    void qup_ysfx_set_slider(com.sun.jna.Pointer handle, int index, double value);
    void qup_ysfx_free(com.sun.jna.Pointer handle);
    String qup_ysfx_last_error(com.sun.jna.Pointer handle);
    String qup_ysfx_version();
  }

  private com.sun.jna.Pointer handle;
  private double sampleRate;
  private int channels;
  /**
   * True only after a successful load on the current handle. setSlider is ignored while it is
   * false.
   */
  private boolean loaded;

  // Persistent native scratch buffer — grown only when frame_count exceeds
  // its current capacity — to avoid allocating per process() call.
  private Memory processBuf;
  private int    processBufFrames;

  /**
   * Validation runs before creation, so a bad rate or channel count throws before any native
   * handle exists.
   */
  public NativeJsfxChain(double sampleRate, int channels) throws JsfxException {
    setSampleRate(sampleRate, channels);
    createNative();
  }

  public static String version() {
    return LIB.qup_ysfx_version();
  }

  @Override
  public void setSampleRate(double sampleRate, int channels) {
    if (sampleRate <= 0) throw new IllegalArgumentException("sampleRate must be positive");
    if (channels != 1 && channels != 2) throw new IllegalArgumentException("channels must be 1 or 2");
    // Stored values take effect only when a handle is next created, which happens on load or
    // reset.
    this.sampleRate = sampleRate;
    this.channels = channels;
  }

  @Override
  public void load(Path jsfxFile) throws JsfxException {
    if (jsfxFile == null) {
      throw new JsfxException("jsfxFile is null");
    }

    // Each load starts from a fresh handle, discarding the previous handle and everything loaded
    // into it.
    disposeNative();
    createNative();

    String abs = jsfxFile.toAbsolutePath().toString();
    int ok = LIB.qup_ysfx_load_file(handle, abs);
    // The native call reports success as 1. Any other value reads the handle's error text before
    // throwing, and the failed handle stays open.
    if (ok != 1) {
      String err = LIB.qup_ysfx_last_error(handle);
      loaded = false;
      throw new JsfxException("ysfx load failed for " + abs + ": " + (err != null ? err : "(no detail)"));
    }
    loaded = true;
  }

  @Override
  public void setSlider(int index, double value) {
    if (handle == null || !loaded) return;
    LIB.qup_ysfx_set_slider(handle, index, value);
  }

  @Override
  public void process(float[] interleavedStereo, int frameCount) {
    if (handle == null || interleavedStereo == null || frameCount <= 0) return;

    // Two floats per frame whatever the channel setting. For example, 512 frames need 1024 floats.
    int needed = frameCount * 2;
    if (interleavedStereo.length < needed) {
      throw new IllegalArgumentException("buffer too small: have " + interleavedStereo.length + " need " + needed);
    }

    // The buffer only grows. A 256-frame call after a 1024-frame one reuses the larger block and
    // copies just the first 512 floats.
    if (processBuf == null || processBufFrames < frameCount) {
      // The long multiply keeps the byte size from overflowing an int, at 4 bytes per float.
      processBuf = new Memory(needed * (long) Float.BYTES);
      processBufFrames = frameCount;
    }

    processBuf.write(0, interleavedStereo, 0, needed);
    LIB.qup_ysfx_process_stereo_interleaved(handle, processBuf, frameCount);
    processBuf.read(0, interleavedStereo, 0, needed);
  }

  @Override
  public void reset() throws JsfxException {
    // Leaves a fresh, empty handle. The script must be loaded again before setSlider has any
    // effect.
    disposeNative();
    loaded = false;
    createNative();
  }

  @Override
  public void close() {
    disposeNative();
    loaded = false;
    // Dropping the reference lets JNA release the native memory when the Memory object is
    // collected.
    processBuf = null;
    processBufFrames = 0;
  }

  private void createNative() throws JsfxException {
    handle = LIB.qup_ysfx_create(sampleRate, channels);
    if (handle == null) {
      throw new JsfxException("qup_ysfx_create returned null");
    }
  }

  private void disposeNative() {
    if (handle != null) {
      // The handle is nulled after freeing, so a second dispose does nothing.
      LIB.qup_ysfx_free(handle);
      handle = null;
    }
  }
}
