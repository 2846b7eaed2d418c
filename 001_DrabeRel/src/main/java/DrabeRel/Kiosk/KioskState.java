package DrabeRel.Kiosk;

public final class KioskState {
  private KioskState() {}

  /** Runtime override for emergency pause */
  public static volatile boolean panicPaused = false;

  /** Clears the emergency pause. */
  public static void reset() {
    panicPaused = false;
  }
}
