/*
 * Animates a screen transition as a grid of black tiles spreading in a diagonal wave. startGrow
 * (mode 0) makes tiles grow until the screen is covered, and startShrink (mode 1) makes them
 * shrink away. Each start computes the grid and step budget and sets the game's isTransitioning
 * flag. Per frame, draw renders the current step and advance moves it on. When the steps run past
 * duration, advance performs the queued action and returns true: sceneLoader.open for a grow,
 * pushState for a shrink. Pattern 1, set by the constructor, splits the screen into four quadrants
 * that each sweep from their own corner.
 */
import javax.microedition.lcdui.Graphics;

public final class TileTransition {
  private LandlordGame game;
  private GameCanvas gameCanvas;
  private Graphics graphics;
  /**
   * 0 means tiles grow to cover the screen; 1 means they shrink to reveal it.
   */
  private byte mode = 0;
  private int pendingJob;
  private int pendingKey;
  private int pendingArg;
  /**
   * Tile edge in pixels; SPEED is how many pixels a tile's edge changes per step.
   */
  private static final byte CELL = 20;
  private static final byte SPEED = 4;
  /**
   * Steps of delay per unit of diagonal distance from the start corner.
   */
  private byte weight = 1;
  private int cols;
  private int rows;
  private int duration = 0;
  private int stepCount = 0;
  private byte pattern = 0;

  public TileTransition(LandlordGame g, GameCanvas a) {
    this.game = g;
    this.gameCanvas = a;
    this.pattern = 1;
  }

  public final void startShrink(int nextKey, int nextArg) {
    this.game.isTransitioning = true;
    this.mode = 1;
    this.pendingKey = nextKey;
    this.pendingArg = nextArg;
    this.computeLayout();
    this.game.resetInput();
  }

  // Returns true once the sweep is over and the follow-up action has run.
  public final boolean advance() {
    // stepCount also serves as the wave threshold that draw uses.
    this.stepCount++;
    if (this.stepCount > this.duration) {
      if (this.mode == 0) {
        this.game.sceneLoader.open(this.pendingJob, this.pendingKey, this.pendingArg);
      } else if (this.mode == 1) {
        this.game.pushState(this.pendingKey, this.pendingArg);
      }
      return true;
    }
    return false;
  }

  // Tiles of CELL pixels cover a 240x320 screen; duration is the step count of the whole sweep.
  private void computeLayout() {
    switch (this.pattern) {
      case 0:
        // Pattern 0: 12 columns and 16 rows give duration (12+16)*1+5 = 33. The farthest tile, at
        // depth 26, reaches full size at step 31.
        this.cols = (240 + CELL - 1) / CELL;
        this.rows = (320 + CELL - 1) / CELL;
        this.duration = (this.cols + this.rows) * this.weight + CELL / SPEED;
        this.stepCount = 0;
        break;
      case 1:
        this.cols = (240 + CELL - 1) / CELL;
        this.rows = (320 + CELL - 1) / CELL;
        // Pattern 1: duration is 28/2+5 = 19. The farthest tile of a 6x8 quadrant, at depth 12,
        // finishes at step 17.
        this.duration = (this.cols + this.rows) * this.weight / 2 + CELL / SPEED;
        this.stepCount = 0;
        break;
      default:
    }
  }

  public final void draw(Graphics g) {
    this.graphics = g;
    this.graphics.setColor(0x0);

    switch (this.pattern) {
      case 0:
        if (this.mode == 0) {
          this.fillRegion(1, this.stepCount, 0, this.cols, 0, this.rows);
        } else if (this.mode == 1) {
          this.fillRegionInverse(2, this.stepCount, 0, this.cols, 0, this.rows);
        }
        break;
      case 1:
        if (this.mode == 0) {
          // In grow mode each quadrant starts at its outer screen corner, so the wave closes in on
          // the centre.
          this.fillRegion(0, this.stepCount, 0, this.cols / 2, 0, this.rows / 2);
          this.fillRegion(1, this.stepCount, this.cols / 2, this.cols, 0, this.rows / 2);
          this.fillRegion(2, this.stepCount, 0, this.cols / 2, this.rows / 2, this.rows);
          this.fillRegion(3, this.stepCount, this.cols / 2, this.cols, this.rows / 2, this.rows);
        } else if (this.mode == 1) {
          // In shrink mode each quadrant starts at the screen centre, so the screen is revealed
          // from the middle outward.
          this.fillRegionInverse(0, this.stepCount, this.cols / 2, this.cols, this.rows / 2, this.rows);
          this.fillRegionInverse(1, this.stepCount, 0, this.cols / 2, this.rows / 2, this.rows);
          this.fillRegionInverse(2, this.stepCount, this.cols / 2, this.cols, 0, this.rows / 2);
          this.fillRegionInverse(3, this.stepCount, 0, this.cols / 2, 0, this.rows / 2);
        }
        break;
      default:
    }
  }

  // Tiles grow from nothing to full size, starting at the given corner of the region.
  private void fillRegion(int corner, int threshold, int x0, int x1, int y0, int y1) {
    int i;
    int j = 0;
    int k = 0;
    for (i = x0; i < x1; i++) {
      for (int n = y0; n < y1; n++) {
        switch (corner) {
          case 0:
            j = i - x0;
            k = n - y0;
            break;
          case 1:
            j = x1 - x0 - 1 - (i - x0);
            k = n - y0;
            break;
          case 2:
            j = i - x0;
            k = y1 - y0 - 1 - (n - y0);
            break;
          case 3:
            j = x1 - x0 - 1 - (i - x0);
            k = y1 - y0 - 1 - (n - y0);
            break;
          default:
        }
        int depth = (j + k) * this.weight;
        if (depth <= threshold) {
          // Example: with threshold 10 and depth 7, s is 12, so a 12-pixel square is drawn centred
          // in its cell at offset 4, with alpha 12*255/20 = 153. Tiles the wave has not reached
          // are not drawn.
          int s = (threshold - depth) * SPEED >= CELL ? CELL : (threshold - depth) * SPEED;
          if (s == CELL) {
            this.graphics.fillRect(i * CELL + (CELL - s) / 2, n * CELL + (CELL - s) / 2, s, s);
          } else {
            this.gameCanvas.view.fillAlpha(this.graphics, s * 255 / CELL, this.graphics.getColor(), i * CELL + (CELL - s) / 2, n * CELL + (CELL - s) / 2, s, s);
          }
        }
      }
    }
  }

  // Tiles shrink from full size to nothing, starting at the given corner of the region.
  private void fillRegionInverse(int corner, int threshold, int x0, int x1, int y0, int y1) {
    int i;
    int j = 0;
    int k = 0;
    for (i = x0; i < x1; i++) {
      for (int n = y0; n < y1; n++) {
        switch (corner) {
          case 0:
            j = i - x0;
            k = n - y0;
            break;
          case 1:
            j = x1 - x0 - (i - x0) - 1;
            k = n - y0;
            break;
          case 2:
            j = i - x0;
            k = y1 - y0 - 1 - (n - y0);
            break;
          case 3:
            j = x1 - x0 - (i - x0) - 1;
            k = y1 - y0 - 1 - (n - y0);
            break;
          default:
        }
        int depth = (j + k) * this.weight;
        int s;
        if (depth <= threshold) {
          // Tiles not yet reached stay full size; reached tiles lose SPEED pixels per step and
          // vanish at 0.
          if (CELL <= (threshold - depth) * SPEED) {
            s = 0;
          } else {
            s = CELL - (threshold - depth) * SPEED;
          }
        } else {
          s = CELL;
        }
        if (s > 0) {
          if (s == CELL) {
            this.graphics.fillRect(i * CELL + (CELL - s) / 2, n * CELL + (CELL - s) / 2, s, s);
          } else {
            this.gameCanvas.view.fillAlpha(this.graphics, s * 255 / CELL, this.graphics.getColor(), i * CELL + (CELL - s) / 2, n * CELL + (CELL - s) / 2, s, s);
          }
        }
      }
    }
  }

  /**
   * Unlike startShrink, this does not reset the game's input.
   */
  public final void startGrow(int nextJob, int nextKey, int nextArg) {
    this.game.isTransitioning = true;
    this.mode = 0;
    this.pendingJob = nextJob;
    this.pendingKey = nextKey;
    this.pendingArg = nextArg;
    this.computeLayout();
  }
}
