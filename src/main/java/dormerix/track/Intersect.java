package dormerix.track;

final class Intersect {
   // Whether (px, pz) lies in the box spanned by (x1, z1) and (x2, z2), ends included.
   public static boolean contains(long x1, long z1, long x2, long z2, long px, long pz) {
      return px >= Math.min(x1, x2) && px <= Math.max(x1, x2) && pz >= Math.min(z1, z2) && pz <= Math.max(z1, z2);
   }
}
