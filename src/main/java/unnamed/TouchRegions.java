/*
 * Tracks one pointer against rectangular touch regions, which are grouped per script owner and
 * kept in static state guarded by the class lock. updateTouch handles a press and a release. A
 * press sets mode 1 and marks the regions that contain the point as visible and enabled. A release
 * sets mode 2 and hides the regions in unpaused groups. Each frame, tick advances the hold
 * counters that isTriggered reads for key repeat and notes a release, and endFrame then returns
 * mode to 0 and clears every enabled flag. onMove and scroll track drift from the press anchor,
 * and the delta getters report the last touch relative to a region.
 */
package unnamed;

public final class TouchRegions {
   private static ObjectList cache;
   /**
    * 0 means idle, 1 means pressed, and 2 means released and waiting for tick and endFrame to
    * bring it back to 0.
    */
   private static int mode;
   /**
    * Set once the pointer drifts more than 5 pixels from the anchor; cleared by a release, reset
    * or scroll.
    */
   private static boolean moved;
   private static int lastX;
   private static int lastY;
   private static int anchorX;
   private static int anchorY;
   /**
    * Set by tick while mode is 2, so the following endFrame returns mode to 0 rather than the
    * release itself; the release therefore stays readable as mode 2 for the rest of that frame.
    */
   private static boolean pendingReset;

   public static synchronized void updateTouch(int x, int y, boolean eventFlag) {
      lastX = x;
      lastY = y;
      // A release only counts after a press. Counters go to 0 so that isTriggered starts over on
      // the next press.
      if (!eventFlag && mode != 0) {
         mode = 2;
         moved = false;

         for(int cellIndex = 0; cellIndex < cache.size; ++cellIndex) {
            RegionGroup entry = (RegionGroup)cache.items[cellIndex];
            if (!entry.parent.isPaused()) {
               ObjectList children = entry.children;

               for(int childIndex = 0; childIndex < children.size; ++childIndex) {
                  Widget region = (Widget)children.items[childIndex];
                  region.visible = false;
                  region.counter = 0;
               }
            }
         }
      }

      // A press is only taken while idle, so a press during mode 1 or 2 changes nothing but lastX
      // and lastY.
      if (eventFlag && mode == 0) {
         mode = 1;
         anchorX = x;
         anchorY = y;

         for(int cellIndex = 0; cellIndex < cache.size; ++cellIndex) {
            RegionGroup entry = (RegionGroup)cache.items[cellIndex];
            if (!entry.parent.isPaused()) {
               ObjectList children = entry.children;

               for(int childIndex = 0; childIndex < children.size; ++childIndex) {
                  Widget region = (Widget)children.items[childIndex];
                  // Bounds are exclusive: with left 10 and right 50, x values of 10 and 50 miss
                  // and 11 hits. enabled is set along with visible so that a hit survives a
                  // release in the same frame until endFrame clears it.
                  if (x > region.left && x < region.right && y > region.top && y < region.bottom) {
                     region.visible = true;
                     region.enabled = true;
                  } else {
                     region.visible = false;
                  }

                  region.counter = 0;
               }
            }
         }
      }

   }

   public static synchronized void onMove(int x, int y) {
      // Once set, moved stays true for this press. With the anchor at (100, 100), a move to (106,
      // 100) differs by 6 on x and sets it, while a move to (105, 100) does not.
      if (!moved && (Math.abs(x - anchorX) > 5 || Math.abs(y - anchorY) > 5)) {
         moved = true;
      }

      lastX = x;
      lastY = y;
   }

   public static int getMode() {
      return mode;
   }

   public static boolean isTouching() {
      return mode == 1;
   }

   /**
    * Sets the point that onMove measures the drift from (a press sets it too), and the moved flag.
    */
   public static synchronized void scroll(int x, int y, boolean moving) {
      anchorX = x;
      anchorY = y;
      moved = moving;
   }

   public static int getLastX() {
      return lastX;
   }

   public static int getLastY() {
      return lastY;
   }

   public static synchronized void reset() {
      mode = 0;
      moved = false;

      // This hides every region, including those whose parent is paused, which updateTouch and tick
      // skip.
      for(int cellIndex = 0; cellIndex < cache.size; ++cellIndex) {
         RegionGroup entry = (RegionGroup)cache.items[cellIndex];
         ObjectList children = entry.children;

         for(int childIndex = 0; childIndex < children.size; ++childIndex) {
            Widget region = (Widget)children.items[childIndex];
            region.visible = false;
            region.counter = 0;
         }
      }

   }

   public static synchronized void addRegion(ScriptInstance owner, String id, int x, int y, int width, int height, int align) {
      // A group is created on first use for each owner, and the regions within it are keyed by id.
      RegionGroup entry = (RegionGroup)cache.find(owner);
      if (entry == null) {
         entry = new RegionGroup(owner);
         cache.add(entry);
      }

      Widget region;
      if ((region = (Widget)entry.children.find(id)) == null) {
         entry.children.add(new Widget(owner, id, x, y, width, height, align));
      } else {
         // An existing id keeps its visible, enabled and counter state; only its bounds are
         // replaced.
         region.setBounds(owner, id, x, y, width, height, align);
      }

   }

   public static boolean isRegionActive(ScriptInstance owner, String id) {
      RegionGroup entry = (RegionGroup)cache.find(owner);
      if (entry == null) {
         return false;
      } else {
         Widget region;
         // An unknown owner or id reads as inactive. enabled keeps a quickly tapped region active
         // after its release has already hidden it.
         return (region = (Widget)entry.children.find(id)) != null && (region.visible || region.enabled);
      }
   }

   public static synchronized boolean isTriggered(ScriptInstance owner, String id, int delay, int interval) {
      RegionGroup entry = (RegionGroup)cache.find(owner);
      if (entry == null) {
         return false;
      } else {
         Widget region;
         if ((region = (Widget)entry.children.find(id)) != null && (region.visible || region.enabled)) {
            // A counter of 0 means the region has not yet been reported for this press; setting it
            // to 1 starts the count that tick advances each frame.
            if (region.counter == 0) {
               region.counter = 1;
               return true;
            } else {
               // Fires on the first call while held, then repeats every interval ticks after
               // delay. With delay 10 and interval 5 it fires at counter 1, then at 15, 20 and so
               // on. Interval must be nonzero, or the modulo throws once counter passes delay.
               return region.counter > delay && (region.counter - delay) % interval == 0;
            }
         } else {
            return false;
         }
      }
   }

   public static int getTouchDeltaX(ScriptInstance owner, String id, boolean center) {
      RegionGroup entry = (RegionGroup)cache.find(owner);
      if (entry == null) {
         return 0;
      } else {
         Widget region;
         if ((region = (Widget)entry.children.find(id)) == null) {
            return 0;
         } else {
            // Measured from the region's left edge, so the result is negative when the last touch
            // lies left of the region. With center set, the CachedImage.getDeltaX term for the
            // region's align and width is added.
            int offsetX = lastX - region.left;
            if (center) {
               offsetX += CachedImage.getDeltaX(region.align, region.right - region.left);
            }

            return offsetX;
         }
      }
   }

   public static int getTouchDeltaY(ScriptInstance owner, String id, boolean center) {
      RegionGroup entry = (RegionGroup)cache.find(owner);
      if (entry == null) {
         return 0;
      } else {
         Widget region;
         if ((region = (Widget)entry.children.find(id)) == null) {
            return 0;
         } else {
            // Same as the x case, measured from the top edge and using the region's height.
            int offsetY = lastY - region.top;
            if (center) {
               offsetY += CachedImage.getDeltaY(region.align, region.bottom - region.top);
            }

            return offsetY;
         }
      }
   }

   public static synchronized void removeRegion(ScriptInstance owner, String id) {
      RegionGroup entry = (RegionGroup)cache.find(owner);
      if (entry != null) {
         entry.children.remove(id);
      }
   }

   public static synchronized void clearOwner(ScriptInstance owner) {
      RegionGroup entry = (RegionGroup)cache.find(owner);
      if (entry != null) {
         ObjectList children = entry.children;

         for(int index = 0; index < children.size; ++index) {
            Widget region = (Widget)children.items[index];
            if (region.owner == owner) {
               // index is stepped back because removeAt shifts the next region into this slot;
               // without that, the region after each removal would be skipped.
               children.removeAt(index--);
            }
         }

         // An emptied group is dropped from the cache, so the next addRegion for this owner builds
         // a new one.
         if (children.size == 0) {
            cache.remove(owner);
         }

      }
   }

   public static synchronized void clear() {
      cache.clear();
   }

   public static synchronized void tick() {
      int cellIndex;
      for(cellIndex = 0; cellIndex < cache.size; ++cellIndex) {
         RegionGroup entry = (RegionGroup)cache.items[cellIndex];
         if (!entry.parent.isPaused()) {
            ObjectList children = entry.children;

            for(int childIndex = 0; childIndex < children.size; ++childIndex) {
               Widget region;
               // Only counters started by isTriggered advance; a counter of 0 stays 0.
               if ((region = (Widget)children.items[childIndex]).counter > 0) {
                  ++region.counter;
               }
            }
         }
      }

      if (mode == 2) {
         pendingReset = true;
      }

   }

   public static synchronized void endFrame() {
      // Mode only resets here after tick has seen mode 2, so endFrame must run after tick within a
      // frame. enabled is cleared in every group, paused or not.
      if (pendingReset) {
         mode = 0;
         pendingReset = false;
      }

      for(int cellIndex = 0; cellIndex < cache.size; ++cellIndex) {
         RegionGroup entry = (RegionGroup)cache.items[cellIndex];
         ObjectList children = entry.children;

         for(int childIndex = 0; childIndex < children.size; ++childIndex) {
            Widget region = (Widget)children.items[childIndex];
            region.enabled = false;
         }
      }

   }

   static {
      cache = new ObjectList();
      mode = 0;
      moved = false;
      // -1 marks that no touch has been reported yet.
      lastX = -1;
      lastY = -1;
      anchorX = -1;
      anchorY = -1;
      pendingReset = false;
   }
}
