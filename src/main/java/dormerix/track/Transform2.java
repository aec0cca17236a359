package dormerix.track;

// A 2x2 rotation in 12-bit fixed point: out.x = in.x·cos − in.y·sin, out.y = in.x·sin + in.y·cos.
final class Transform2 {
   private long cos = 4096L;
   private long sin = 0L;

   // Rotation by a, in degrees * 4096 (negative too).
   public final void setAngle(long a) {
      double r = Math.toRadians(a / 4096.0D);
      this.cos = Math.round(4096.0D * Math.cos(r));
      this.sin = Math.round(4096.0D * Math.sin(r));
   }

   // Rotation by the heading of the unit vector dir, so an offset straight ahead comes out as (0, depth).
   public static void fromDirection(Vec2 dir, Transform2 t) {
      t.cos = dir.y;
      t.sin = dir.x;
   }

   public final void apply(Vec2 in, Vec2 out) {
      long x = (in.x * this.cos - in.y * this.sin) / 4096L;
      long y = (in.x * this.sin + in.y * this.cos) / 4096L;
      out.x = x;
      out.y = y;
   }
}
