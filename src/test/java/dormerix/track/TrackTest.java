/*
 * Builds track files in memory in the byte layout that TrackPiece.deserialize reads and loads them
 * through Track.deserialize. The tests then check the node loop, locating, view rebuilding, ray
 * casting, sector splitting and clearing against fixed-point values worked out by hand, and test
 * the helper classes directly. Most tests start from the four-piece track() fixture. ONE is 1.0 in
 * 12-bit fixed point.
 */
package dormerix.track;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import org.junit.jupiter.api.Test;

class TrackTest {
   // Each piece: type, length, angle, height, segments, then x, y, z per sample.
   static byte[] trackFile(int[]... pieces) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // A count byte comes before the records; pieceRecordWithSamples skips it with offset 1 so it
      // can read the first record on its own.
      out.writeByte(pieces.length);
      for(int[] p : pieces) {
         out.writeByte(p[0]);
         // Fields 1 to 4 (length, angle, height, segments) are written as shorts after the type
         // byte.
         for(int i = 1; i < 5; ++i) {
            out.writeShort(p[i]);
         }

         // The count is the number of trailing values divided by 3, so the fixture's first piece,
         // with 3 trailing values, writes a count of 1.
         out.writeByte((p.length - 5) / 3);
         for(int i = 5; i < p.length; ++i) {
            out.writeShort(p[i]);
         }
      }

      return bytes.toByteArray();
   }

   static Track load(int[]... pieces) throws IOException {
      Track track = new Track();
      track.deserialize(new DataInputStream(new ByteArrayInputStream(trackFile(pieces))));
      return track;
   }

   // A level straight of 300 along +z with a sample 100 ahead on the road, a 180° curve, a
   // straight back and a closing spline.
   static Track track() throws IOException {
      return load(new int[] {0, 300, 0, 0, 0, 0, 0, 100}, new int[] {1, 314, 180, 0, 0}, new int[] {0, 300, 0, 0, 0}, new int[] {2, 0, 0, 0, 16});
   }

   static final long ONE = 4096L;

   @Test
   void deserializeClosesTheLoop() throws IOException {
      Track track = track();
      TrackNode n = track.firstNode;
      // Walks the loop once from firstNode, checking each back link and that speedFactor stays
      // between 0 and 2048.
      do {
         assertTrue(n.speedFactor >= 0L && n.speedFactor <= 2048L);
         assertSame(n, n.next.prev);
         n = n.next;
      } while(n.next != track.firstNode);

      assertSame(n, track.firstNode.prev);
      // The total is the last node's distance plus its straight-line reach back to (0, 0);
      // dividing the squared sum by ONE keeps it 12-bit before MathUtil.sqrt.
      assertEquals(n.distance + MathUtil.sqrt((n.x * n.x + n.z * n.z) / ONE), track.totalLength);
      // A single 360° curve must still close into a loop, and its length must be within 2 of 628.
      Track circle = load(new int[] {1, 628, 360, 0, 0});
      assertNotNull(circle.firstNode.prev);
      assertEquals(628.0D, circle.totalLength / 4096.0D, 2.0D);
      // A straight along +x climbing 30 over 300: its slope is under 9°, so the factor stays small.
      Track climb = load(new int[] {0, 100, 0, 0, 0}, new int[] {1, 157, 90, 0, 0}, new int[] {0, 300, 0, 30, 0}, new int[] {2, 0, 0, 0, 16});
      // Advances to the first node at x 250 or beyond.
      for(n = climb.firstNode; n.x < 250L * ONE; n = n.next) {
         ;
      }

      assertEquals(129.0D, n.speedFactor, 20.0D);
   }

   @Test
   void locateGivesPositionAndHeading() throws IOException {
      Track track = track();
      Vec3 pos = new Vec3();
      Vec2 heading = new Vec2();
      // Distance 60 on the opening straight along +z gives exactly (0, 0, 60) with heading (0, 1).
      track.locate(60L * ONE, 0L, null, pos, heading);
      assertArrayEquals(new long[] {0L, 0L, 60L * ONE, 0L, ONE}, new long[] {pos.x, pos.y, pos.z, heading.x, heading.y});
      // Lateral ONE/10 is 0.1 of the 150 half-width, giving x 15.
      track.locate(60L * ONE, ONE / 10L, null, pos, heading);
      assertEquals(15.0D, pos.x / 4096.0D, 0.05D);
   }

   @Test
   void rebuildViewSmoothsPitchAndTransformsSamples() throws IOException {
      Track track = track();
      Sample own = new Sample();
      own.z = 50L * ONE;
      // Adds the caller's own sample with count 1, and it comes out first in samples.
      track.rebuildView(0L, 0L, null, 400L * ONE, new Vec2(), new Sample[] {own}, 1);
      // The pitch is -12°; the second call at 339 returns the same angle as 348, which is -12 +
      // 360.
      assertEquals(-12L * ONE, track.smoothedDelta);
      assertSame(own, track.samples.elementAt(0));
      Sample ahead = (Sample)track.samples.elementAt(1);
      // These match the point 100 ahead seen from an eye 5 up pitched 12°: 100·sin 12° − 5·cos 12°
      // ≈ 15.9 and 100·cos 12° + 5·sin 12° ≈ 98.8.
      assertEquals(15.9D, ahead.viewY / 4096.0D, 0.05D);
      assertEquals(98.8D, ahead.viewZ / 4096.0D, 0.1D);
      assertEquals(0L, ahead.viewX);
      // The first node sits at the origin, so its depth is 5·sin 12° ≈ 1.04.
      assertEquals(1.04D, track.firstNode.viewZ / 4096.0D, 0.02D);
      track.rebuildView(0L, 0L, null, 400L * ONE, new Vec2(), new Sample[0], 0);
      assertEquals(348L * ONE, track.smoothedDelta);
   }

   @Test
   void getHeadingAveragesSpeedFactors() throws IOException {
      Track track = track();
      Vec2 pos = new Vec2();
      Vec2 dir = new Vec2();
      // The return value is the speed factor: 0 on the level straight and above 0 at 400, on the
      // curve; pos holds (x, z).
      assertEquals(0L, track.getHeading(60L * ONE, ONE / 10L, null, pos, dir));
      assertEquals(15.0D, pos.x / 4096.0D, 0.05D);
      assertEquals(60L * ONE, pos.y);
      assertEquals(ONE, dir.y);
      assertTrue(track.getHeading(400L * ONE, 0L, null, pos, dir) > 0L);
   }

   @Test
   void interpolatePositionAtDepth() throws IOException {
      Track track = track();
      TrackNode node = track.rebuildView(0L, 0L, null, 400L * ONE, new Vec2(), new Sample[0], 0);
      Vec2 at = new Vec2();
      assertNotNull(Track.interpolatePosition(60L * ONE, node, at));
      assertEquals(0L, at.x);
      // Depth is measured along viewZ: viewZ reaches 60 at about 60.28 ahead, giving 60.28·sin 12°
      // − 5·cos 12° ≈ 7.64.
      assertEquals(7.64D, at.y / 4096.0D, 0.05D);
      // A depth of 10000 lies beyond every node.
      assertNull(Track.interpolatePosition(10000L * ONE, node, at));
   }

   @Test
   void castRayFindsTheRoadAhead() throws IOException {
      Track track = track();
      TrackNode node = track.rebuildView(0L, 0L, null, 400L * ONE, new Vec2(), new Sample[0], 0);
      // Eye 5.0 up and 12° down: the road crosses the view axis about 24.05 deep.
      assertEquals(24.05D, track.castRay(0L, 0L, 0L, 200L * ONE, node) / 4096.0D, 0.2D);
      // Range 10 stops short of 24.05, so the result is -ONE.
      assertEquals(-ONE, track.castRay(0L, 0L, 0L, 10L * ONE, node));
   }

   @Test
   void setLapLengthSplitsSectors() {
      Track track = new Track();
      // 300 splits into thirds, giving sector ends at 100 and 200; no loaded track is needed.
      track.setLapLength(300L * ONE);
      assertArrayEquals(new long[] {100L * ONE, 200L * ONE}, track.sectorLengths);
   }

   @Test
   void clearReleasesAndUnlinks() throws IOException {
      Track track = track();
      TrackNode first = track.firstNode;
      TrackPiece piece = first.piece;
      // clear empties each piece's samples and unlinks the nodes.
      track.clear();
      assertEquals(0, piece.getSampleCount());
      assertNull(first.next);
      assertNull(first.prev);
      assertNull(track.firstNode);
   }

   @Test
   void mathRules() {
      // sqrt(25.0) is 5.0, and acos of 1, 0 and -1 gives exactly 0°, 90° and 180°.
      assertEquals(20480L, MathUtil.sqrt(102400L));
      assertEquals(0L, MathUtil.acos(ONE));
      assertEquals(90L * ONE, MathUtil.acos(0L));
      assertEquals(180L * ONE, MathUtil.acos(-ONE));
      for(int d = 0; d < 360; ++d) {
         Vec2 v = new Vec2();
         v.x = MathUtil.dirXTable[d];
         v.y = MathUtil.dirZTable[d];
         // Each table entry must come back through Vec2.angle within 100/4096 of a degree.
         assertEquals(d * ONE, Vec2.angle(v), 100L, "degree " + d);
      }

      Vec2 v = new Vec2();
      v.x = 3L * ONE;
      v.y = 4L * ONE;
      assertEquals(5L * ONE, v.normalize());
      // The length is 5, and 3·4096/5 = 2457.6 truncates to 2457.
      assertEquals(2457L, v.x);
   }

   @Test
   void transformDirections() {
      Vec2 dir = new Vec2();
      dir.x = MathUtil.dirXTable[30];
      dir.y = MathUtil.dirZTable[30];
      Transform2 t = new Transform2();
      // The 30° direction itself comes out as (0, ONE), within rounding of 2.
      Transform2.fromDirection(dir, t);
      Vec2 out = new Vec2();
      t.apply(dir, out);
      assertEquals(0L, out.x, 2L);
      assertEquals(ONE, out.y, 2L);
      Vec2 side = new Vec2();
      side.x = dir.y;
      side.y = -dir.x;
      // (dir.y, −dir.x) is dir turned a quarter turn toward +x: cos²30° + sin²30° puts it at x =
      // ONE.
      t.apply(side, out);
      assertEquals(ONE, out.x, 2L);
      // cos 90° rounds to 0, so (1, 0) maps exactly to (0, 1).
      t.setAngle(90L * ONE);
      side.x = ONE;
      side.y = 0L;
      t.apply(side, out);
      assertEquals(0L, out.x);
      assertEquals(ONE, out.y);
   }

   @Test
   void intersectIncludesEnds() {
      // The box spans x 0..4 and z 0..8 whatever the corner order, so corners count and (5, 4) and
      // (2, −1) fall outside.
      assertTrue(Intersect.contains(4L, 0L, 0L, 8L, 4L, 8L));
      assertTrue(Intersect.contains(4L, 0L, 0L, 8L, 0L, 0L));
      assertFalse(Intersect.contains(4L, 0L, 0L, 8L, 5L, 4L));
      assertFalse(Intersect.contains(4L, 0L, 0L, 8L, 2L, -1L));
   }

   @Test
   void pieceRecordWithSamples() throws IOException {
      // Angle −90 and height −5 test signed shorts; 6 trailing values make 2 samples, each shifted
      // to 12-bit.
      byte[] file = trackFile(new int[] {1, 157, -90, -5, 0, 1, 2, 3, -4, 5, 6});
      TrackPiece piece = new TrackPiece();
      piece.deserialize(new DataInputStream(new ByteArrayInputStream(file, 1, file.length - 1)));
      assertArrayEquals(new int[] {1, 157, -90, -5, 0}, new int[] {piece.type, piece.length, piece.angle, piece.height, piece.segments});
      assertEquals(2, piece.getSampleCount());
      Sample s = piece.getSample(1);
      assertArrayEquals(new long[] {-4L * ONE, 5L * ONE, 6L * ONE}, new long[] {s.x, s.y, s.z});
      piece.release();
      assertEquals(0, piece.getSampleCount());
   }
}
