package dormerix.track;

// A scenery point: world coordinates, and view coordinates set by Track.rebuildView.
final class Sample {
   public long x;
   public long y;
   public long z;
   public long viewX;
   public long viewY;
   public long viewZ;
}
