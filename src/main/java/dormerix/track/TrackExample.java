/*
 * Loads the track file named on the command line into a Track, then calls setLapLength, locate,
 * getHeading, rebuildView, interpolatePosition, castRay and clear at one distance and lateral
 * offset, printing each result divided by 4096 to get whole units. setLapLength runs first, with
 * the loaded totalLength, so that sectorLengths hold values before they are printed. The node that
 * rebuildView returns is passed on to interpolatePosition and castRay.
 */
package dormerix.track;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

// Starts Track on a track file: java -cp target/classes dormerix.track.TrackExample FILE DISTANCE LATERAL
// DISTANCE is in whole units, LATERAL a fraction of the half-width (1.0 == 150 units).
final class TrackExample {
   public static void main(String[] args) throws IOException {
      Track track = new Track();
      try(DataInputStream dis = new DataInputStream(new FileInputStream(args[0]))) {
         track.deserialize(dis);
      }

      // Shifting left by 12 turns whole units into 12-bit fixed point, so 100 becomes 409600.
      long distance = Long.parseLong(args[1]) << 12;
      // Scaling and rounding keeps the fraction that a shift would drop, so 0.5 becomes 2048.
      long lateral = Math.round(Double.parseDouble(args[2]) * 4096.0D);
      track.setLapLength(track.totalLength);
      System.out.println("lap: " + track.totalLength / 4096L + ", sectors at " + track.sectorLengths[0] / 4096L + " and " + track.sectorLengths[1] / 4096L);
      Vec3 pos = new Vec3();
      Vec2 heading = new Vec2();
      track.locate(distance, lateral, null, pos, heading);
      System.out.printf("locate: position (%d, %d, %d), heading (%.2f, %.2f)%n", pos.x / 4096L, pos.y / 4096L, pos.z / 4096L, heading.x / 4096.0D, heading.y / 4096.0D);
      System.out.printf("getHeading: speed factor %.3f%n", track.getHeading(distance, lateral, null, new Vec2(), new Vec2()) / 4096.0D);
      // Passing an empty caller array with count 0 leaves track.samples holding only the samples
      // that come from the track's own pieces.
      TrackNode node = track.rebuildView(distance, lateral, null, 400L << 12, heading, new Sample[0], 0);
      System.out.printf("rebuildView: pitch %.1f degrees%n", track.smoothedDelta / 4096.0D);
      for(int i = 0; i < track.samples.size(); ++i) {
         Sample s = (Sample)track.samples.elementAt(i);
         System.out.println("  sample " + i + ": view (" + s.viewX / 4096L + ", " + s.viewY / 4096L + ", " + s.viewZ / 4096L + ")");
      }

      Vec2 at = new Vec2();
      // A null result means no node lies that deep beyond node, and at is not printed.
      if(Track.interpolatePosition(50L << 12, node, at) == null) {
         System.out.println("interpolatePosition: no node 50 deep");
      } else {
         System.out.println("interpolatePosition: 50 ahead at x " + at.x / 4096L + ", height " + at.y / 4096L);
      }

      // A negative result marks a miss; the tests get -4096 when the range stops short of the
      // road.
      long hit = track.castRay(0L, 0L, 0L, 400L << 12, node);
      System.out.println("castRay: " + (hit < 0L ? "hits nothing" : "hits at " + hit / 4096L));
      // The first node is unlinked and firstNode is set to null, so the line after this prints
      // null.
      track.clear();
      System.out.println("clear: firstNode " + track.firstNode);
   }
}
