package dormerix.track;

// Fixed-point helpers: 12-bit values (4096 == 1.0), angles in degrees * 4096.
final class MathUtil {
   // 12-bit unit direction (x, z) of each whole-degree heading, from +z toward +x as Vec2.angle.
   public static final long[] dirXTable = new long[360];
   public static final long[] dirZTable = new long[360];

   static {
      for(int d = 0; d < 360; ++d) {
         dirXTable[d] = Math.round(4096.0D * Math.sin(Math.toRadians(d)));
         dirZTable[d] = Math.round(4096.0D * Math.cos(Math.toRadians(d)));
      }
   }

   public static long abs(long v) {
      return v < 0L ? -v : v;
   }

   // 12-bit square root of a 12-bit value: 102400 (25.0) gives 20480 (5.0).
   public static long sqrt(long v) {
      return (long)Math.sqrt(v * 4096.0D);
   }

   // Angle in degrees * 4096, within [0°, 180°], of a 12-bit cosine.
   public static long acos(long c) {
      double v = Math.max(-1.0D, Math.min(1.0D, c / 4096.0D));
      return Math.round(Math.toDegrees(Math.acos(v)) * 4096.0D);
   }
}
