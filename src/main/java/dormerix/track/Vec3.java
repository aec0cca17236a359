package dormerix.track;

// A 3D vector in 12-bit fixed point (4096 == 1.0).
final class Vec3 {
   public long x;
   public long y;
   public long z;

   // Scales the vector to length 4096 and returns the length it had; a zero vector stays zero.
   public final long normalize() {
      long len = (long)Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
      if(len != 0L) {
         this.x = this.x * 4096L / len;
         this.y = this.y * 4096L / len;
         this.z = this.z * 4096L / len;
      }

      return len;
   }
}
