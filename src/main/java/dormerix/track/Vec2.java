package dormerix.track;

// A 2D vector in 12-bit fixed point (4096 == 1.0).
final class Vec2 {
   public long x;
   public long y;

   // Scales the vector to length 4096 and returns the length it had; a zero vector stays zero.
   public final long normalize() {
      long len = (long)Math.sqrt(this.x * this.x + this.y * this.y);
      if(len != 0L) {
         this.x = this.x * 4096L / len;
         this.y = this.y * 4096L / len;
      }

      return len;
   }

   // Heading of v in degrees * 4096, in [0°, 360°), from +y toward +x: (0, 1) is 0°, (1, 0) is 90°.
   public static long angle(Vec2 v) {
      long a = Math.round(Math.toDegrees(Math.atan2(v.x, v.y)) * 4096.0D);
      if(a < 0L) {
         a += 1474560L;
      }

      return a;
   }
}
