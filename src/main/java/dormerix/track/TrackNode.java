package dormerix.track;

// One point of the track's node loop, in 12-bit fixed point.
final class TrackNode {
   public long x;
   public long y;
   public long z;
   public long distance;
   public long segmentLength;
   public long speedFactor;
   public long viewX;
   public long viewY;
   public long viewZ;
   public TrackNode prev;
   public TrackNode next;
   public TrackPiece piece;
}
