/*
 * Drives frames on its own thread: while the canvas runs, it repaints under Utils.lock and sleeps
 * out the frame, or blocks on its own monitor while loading is inactive. Exceptions are swallowed
 * so the loop keeps going.
 */
package unnamed;

final class RenderLoop implements Runnable {

  private final GameScreen canvas;

  RenderLoop(GameScreen canvas) { this.canvas = canvas; }

  public void run() {
    while (GameScreen.isRunning(canvas)) {
      try {
        if (!GameScreen.isLoadingActive(canvas)) {
          synchronized (this) { this.wait(); }
        } else {
         long frameStart, wait;
         frameStart = System.currentTimeMillis();
         synchronized (Utils.lock) {
           canvas.repaint();
           canvas.serviceRepaints();
         }
         // Frame budget minus elapsed time minus 7 ms, e.g. 30 fps gives 33 - 10 - 7 = 16 ms of
         // sleep; no sleep when the result is not positive.
         wait = (1000 / Settings.getInt("PerSecondFrame"))
              + (frameStart - System.currentTimeMillis()) // FPS캡
              - 7;// 드로잉시간
         if (wait > 0) Thread.sleep(wait);
        }
      } catch (Exception e) { }
    }
  }
}
