/*
 * Builds a track centreline as a chain of TrackNode objects from deserialized TrackPiece records,
 * then answers position, heading and view queries on it. deserialize reads the pieces and calls
 * buildTrack. buildTrack lays straights, curves in 2-degree steps and a closing Bezier spline node
 * by node, links the last node back to firstNode, and derives per-node speed factors and three
 * quarter markers that searches start from. locate and getHeading walk from a marker to the
 * segment holding a distance and interpolate a point and heading with a sideways offset.
 * rebuildView projects nodes and samples into a pitched view space and keeps smoothing state
 * between calls; interpolatePosition and castRay read the view coordinates it writes.
 */
package dormerix.track;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

// All coordinates, lengths and angles are 12-bit fixed point (4096 == 1.0, angles in degrees * 4096).
final class Track {
   public static boolean debugEnabled = false;
   public static int noIndex = -1;
   /**
    * Pitch of the segment found by the latest locate: the slope angle shifted by 12 degrees
    * (49152) and wrapped so values above 180 degrees become negative; rebuildView reads it right
    * after its own locate call.
    */
   private long lastDelta = 0L;
   /**
    * Smoothed pitch used to rotate view coordinates, kept in [0, 360 degrees); 4096000 (1000
    * degrees) marks "no value yet", so the first rebuildView takes lastDelta as it is.
    */
   public long smoothedDelta = 4096000L;
   /**
    * This and the scratch vectors and transforms below are reused by every call, so concurrent
    * calls on one Track would overwrite each other's intermediate values.
    */
   private Vec3 deltaVec = new Vec3();
   private Vec2 scratchVec2 = new Vec2();
   /**
    * Pieces met while rebuildView walks nodes; a piece is added when it differs from the previous
    * node's, so a run of nodes of one piece adds it once.
    */
   private Vector visiblePieces = new Vector(3, 2);
   private Transform2 forwardTransform = new Transform2();
   private Vec2 scratchPos = new Vec2();
   private Vec2 resultVec2 = new Vec2();
   /**
    * Eye position: the located track point, raised by 5 units in rebuildView.
    */
   private Vec3 eyePos = new Vec3();
   private Transform2 rotationTransform = new Transform2();
   /**
    * Node spacing on straights in whole units (shifted into fixed point where used): 50.
    */
   private static long straightStep = 50L;
   /**
    * Turn per node on curves: 8192 is 2 degrees.
    */
   private static long curveStep = 8192L;
   public long lapLength = 0L;
   public int flags = 0;
   public int[] tags = null;
   /**
    * Boundaries at one third and two thirds of lapLength, set by setLapLength.
    */
   public long[] sectorLengths = new long[2];
   public TrackNode firstNode;
   /**
    * Search starting points, set by buildTrack to the node three before the first node past 1/4,
    * 1/2 and 3/4 of totalLength.
    */
   private TrackNode quarterNode1;
   private TrackNode halfNode;
   private TrackNode quarterNode3;
   /**
    * Length of the closed loop, including the closing gap from the last node back to firstNode.
    */
   public long totalLength;
   private TrackPiece[] pieces;
   /**
    * Per-frame list rebuilt by rebuildView: caller samples first, then those of each visible
    * piece, all with view coordinates written.
    */
   public Vector samples = new Vector();
   /**
    * Heading from the previous rebuildView. addStartNode sets it to -100 units, outside any unit
    * vector's range, so the check against -10 skips averaging on the first frame.
    */
   public Vec2 prevOffset = new Vec2();

   public Track() {
      this.firstNode = null;
   }

   /**
    * Finds the segment holding an arc-length distance, writes the interpolated 3D point and
    * horizontal heading, stores the segment pitch in lastDelta and returns the segment's start
    * node. Returns null when the walk steps back past the first node of an open chain.
    */
   public final TrackNode locate(long distance, long lateral, TrackNode hintNode, Vec3 outPos, Vec2 outHeading) {
      TrackNode startNode = hintNode;
      if(hintNode == null) {
         // start the search from the nearest quarter marker
         if(distance < this.totalLength / 4L + 204800L) {
            startNode = this.firstNode;
         } else if(distance < this.totalLength / 2L + 204800L) {
            startNode = this.quarterNode1;
         } else if(distance < 3L * this.totalLength / 4L + 204800L) {
            startNode = this.halfNode;
         } else {
            startNode = this.quarterNode3;
         }
      }

      // Walks forward while nodes lie at or before the distance; the first node beyond it sends
      // the walk back one node to the segment start. The walk also stops where next is missing or
      // its distance does not grow, which is the closing link back to firstNode at distance 0. A
      // hint already beyond the distance steps back only one node.
      while(true) {
         if(startNode.distance > distance) {
            startNode = startNode.prev;
            break;
         }

         if(startNode.next == null || startNode.next.distance <= startNode.distance) {
            break;
         }

         startNode = startNode.next;
      }

      if(startNode == null) {
         return null;
      } else {
         // Point is the start node plus segDist along the unit 3D direction; on a segment along
         // +z, segDist 8192 adds 8192 to z, i.e. 2 units.
         long segDist = distance - startNode.distance;
         this.deltaVec.x = startNode.next.x - startNode.x;
         this.deltaVec.y = startNode.next.y - startNode.y;
         this.deltaVec.z = startNode.next.z - startNode.z;
         this.deltaVec.normalize();
         outPos.x = startNode.x + segDist * this.deltaVec.x / 4096L;
         outPos.y = startNode.y + segDist * this.deltaVec.y / 4096L;
         outPos.z = startNode.z + segDist * this.deltaVec.z / 4096L;
         outHeading.x = startNode.next.x - startNode.x;
         outHeading.y = startNode.next.z - startNode.z;
         outHeading.normalize();
         // Pitch comes from rise over arc length: (rise, run) is normalized, its angle taken,
         // shifted by 12 degrees and wrapped to the signed range.
         this.scratchVec2.y = Math.abs(startNode.next.distance - startNode.distance);
         this.scratchVec2.x = startNode.next.y - startNode.y;
         this.scratchVec2.normalize();
         this.lastDelta = Vec2.angle(this.scratchVec2) - 49152L;
         if(this.lastDelta > 737280L) {
            this.lastDelta -= 1474560L;
         }

         // Lateral offset runs along (heading.y, -heading.x), 150 units per 1.0 of lateral;
         // heading (4096, 0) with lateral 4096 moves z by -614400, i.e. -150 units.
         outPos.x += lateral * 150L * outHeading.y / 4096L;
         outPos.z += lateral * 150L * -outHeading.x / 4096L;
         return startNode;
      }
   }

   /**
    * Prepares one view: locates the eye from distance and lateral, smooths pitch and heading
    * against the previous call, projects nodes ahead up to maxDist, then projects the caller's
    * samples and those of every piece passed. Returns the located node, or null when none is
    * found.
    */
   public final TrackNode rebuildView(long distance, long lateral, TrackNode hintNode, long maxDist, Vec2 outHeading, Sample[] samplesIn, int count) {
      TrackNode startNode;
      if((startNode = this.locate(distance, lateral, null, this.eyePos, outHeading)) == null) {
         return null;
      } else {
         if(this.smoothedDelta == 4096000L) {
            this.smoothedDelta = this.lastDelta;
         } else {
            // Brings the stored angle into signed form so it compares with lastDelta.
            if(this.smoothedDelta > 737280L) {
               this.smoothedDelta -= 1474560L;
            }

            // The new pitch may differ from the smoothed one by at most 12 degrees; smoothed 40960
            // (10 degrees) and lastDelta 163840 (40) clamp lastDelta to 90112 (22), and the 3:1
            // blend below gives 53248 (13 degrees).
            if(Math.abs(this.smoothedDelta - this.lastDelta) > 49152L) {
               if(this.lastDelta > this.smoothedDelta) {
                  this.lastDelta = this.smoothedDelta + 49152L;
               } else {
                  this.lastDelta = this.smoothedDelta - 49152L;
               }
            }

            this.smoothedDelta = (3L * this.smoothedDelta + this.lastDelta) / 4L;
            // Wraps the blend back into [0, 360 degrees); two steps cover values up to two turns
            // out of range.
            if(this.smoothedDelta < 0L) {
               this.smoothedDelta += 1474560L;
               if(this.smoothedDelta < 0L) {
                  this.smoothedDelta += 1474560L;
               }
            } else if(this.smoothedDelta >= 1474560L) {
               this.smoothedDelta -= 1474560L;
               if(this.smoothedDelta >= 1474560L) {
                  this.smoothedDelta -= 1474560L;
               }
            }

            // Angles between 180 and 320 degrees snap to 320 (-40) and angles between 30 and 180
            // snap to 30, so the pitch stays between -40 and +30 degrees.
            if(this.smoothedDelta > 737280L && this.smoothedDelta < 1310720L) {
               this.smoothedDelta = 1310720L;
            }

            if(this.smoothedDelta < 737280L && this.smoothedDelta > 122880L) {
               this.smoothedDelta = 122880L;
            }
         }

         // Eye sits 5 units (20480) above the track point.
         this.eyePos.y += 20480L;
         // While prevOffset holds its start marker, no averaging happens; otherwise the heading
         // becomes the normalized mean of this and the previous frame's heading.
         if(this.prevOffset.x > -40960L) {
            outHeading.x = (4096L * outHeading.x + 4096L * this.prevOffset.x) / 8192L;
            outHeading.y = (4096L * outHeading.y + 4096L * this.prevOffset.y) / 8192L;
            outHeading.normalize();
         }

         this.prevOffset.x = outHeading.x;
         this.prevOffset.y = outHeading.y;
         this.visiblePieces.removeAllElements();
         Transform2.fromDirection(outHeading, this.forwardTransform);
         TrackNode node = startNode;
         // Starts one node behind the located one so the segment under the eye is projected too.
         if(startNode.prev != null) {
            node = node.prev;
         }

         this.visiblePieces.addElement(node.piece);
         TrackPiece lastPiece = node.piece;
         TrackNode firstVisible = node;

         // totalVisible sums walked segment lengths, so the walk ends once depth or path length
         // exceeds maxDist, at the end of an open chain, or after one full turn of a closed one.
         for(long totalVisible = 0L; ; totalVisible += node.segmentLength) {
            // Projection has two steps: rotate the horizontal offset from the eye by the heading
            // into (viewX, viewZ), then rotate (height, depth) by the smoothed pitch into viewY
            // and viewZ.
            this.scratchPos.x = node.x - this.eyePos.x;
            this.scratchPos.y = node.z - this.eyePos.z;
            this.forwardTransform.apply(this.scratchPos, this.resultVec2);
            node.viewX = this.resultVec2.x;
            node.viewY = node.y - this.eyePos.y;
            node.viewZ = this.resultVec2.y;
            this.rotationTransform.setAngle(this.smoothedDelta);
            this.scratchPos.x = node.viewY;
            this.scratchPos.y = node.viewZ;
            this.rotationTransform.apply(this.scratchPos, this.resultVec2);
            node.viewY = this.resultVec2.x;
            node.viewZ = this.resultVec2.y;
            if(node.piece != lastPiece) {
               this.visiblePieces.addElement(node.piece);
               lastPiece = node.piece;
            }

            if(node.viewZ > maxDist || totalVisible > maxDist) {
               break;
            }

            if(node.next == null || node.next == firstVisible) {
               break;
            }

            node = node.next;
         }

         this.samples.removeAllElements();

         // Caller samples come first, in order; count must not exceed samplesIn.length.
         for(int i = 0; i < count; ++i) {
            this.samples.addElement(samplesIn[i]);
         }

         int pieceCount = this.visiblePieces.size();

         for(int p = 0; p < pieceCount; ++p) {
            int sampleCount = ((TrackPiece)this.visiblePieces.elementAt(p)).getSampleCount();
            for(int s = 0; s < sampleCount; ++s) {
               this.samples.addElement(((TrackPiece)this.visiblePieces.elementAt(p)).getSample(s));
            }
         }

         int sampleTotal = this.samples.size();

         // Same two-step projection as the nodes, so samples and nodes share one view space.
         for(int i = 0; i < sampleTotal; ++i) {
            Sample sample = (Sample)this.samples.elementAt(i);
            this.scratchPos.x = sample.x - this.eyePos.x;
            this.scratchPos.y = sample.z - this.eyePos.z;
            this.forwardTransform.apply(this.scratchPos, this.resultVec2);
            sample.viewX = this.resultVec2.x;
            sample.viewY = sample.y - this.eyePos.y;
            sample.viewZ = this.resultVec2.y;
            this.rotationTransform.setAngle(this.smoothedDelta);
            this.scratchPos.x = sample.viewY;
            this.scratchPos.y = sample.viewZ;
            this.rotationTransform.apply(this.scratchPos, this.resultVec2);
            sample.viewY = this.resultVec2.x;
            sample.viewZ = this.resultVec2.y;
         }

         return startNode;
      }
   }

   /**
    * Planar form of locate: writes the x/z point with lateral offset and the heading. Returns the
    * mean speedFactor of the found node and the next three, or 4096 (1.0) when none is found; the
    * mean needs three nodes after the found one, which a closed loop provides.
    */
   public final long getHeading(long distance, long lateral, TrackNode hintNode, Vec2 outPos, Vec2 outDir) {
      TrackNode startNode = hintNode;
      if(hintNode == null) {
         if(distance < this.totalLength / 4L + 204800L) {
            startNode = this.firstNode;
         } else if(distance < this.totalLength / 2L + 204800L) {
            startNode = this.quarterNode1;
         } else if(distance < 3L * this.totalLength / 4L + 204800L) {
            startNode = this.halfNode;
         } else {
            startNode = this.quarterNode3;
         }
      }

      while(true) {
         if(startNode.distance > distance) {
            startNode = startNode.prev;
            break;
         }

         if(startNode.next == null || startNode.next.distance <= startNode.distance) {
            break;
         }

         startNode = startNode.next;
      }

      TrackNode snappedNode;
      if(startNode == null) {
         snappedNode = null;
      } else {
         // outPos holds x in its x field and z in its y field.
         long snapDist = distance - startNode.distance;
         outDir.x = startNode.next.x - startNode.x;
         outDir.y = startNode.next.z - startNode.z;
         outDir.normalize();
         outPos.x = startNode.x + snapDist * outDir.x / 4096L;
         outPos.y = startNode.z + snapDist * outDir.y / 4096L;
         outPos.x += lateral * 150L * outDir.y / 4096L;
         outPos.y += lateral * 150L * -outDir.x / 4096L;
         snappedNode = startNode;
      }

      if(snappedNode == null) {
         return 4096L;
      } else {
         // average speed factor of this node and the next three
         return (snappedNode.speedFactor + snappedNode.next.speedFactor + snappedNode.next.next.speedFactor + snappedNode.next.next.next.speedFactor) / 4L;
      }
   }

   /**
    * Finds where the projected track reaches view depth distance by walking from startNode to the
    * first node deeper than it, giving up with null after 60 steps. It then interpolates viewX and
    * viewY between that node and its predecessor. Needs rebuildView to have written view
    * coordinates and the found node to have a predecessor.
    */
   public static TrackNode interpolatePosition(long distance, TrackNode startNode, Vec2 outPos) {
      TrackNode node = startNode;
      int guard = 0;

      while(node.viewZ <= distance) {
         node = node.next;
         ++guard;
         if(guard > 60) {
            return null;
         }
      }

      long prevX = node.prev.viewX;
      long prevY = node.prev.viewY;
      long prevZ = node.prev.viewZ;
      long curX = node.viewX;
      long curY = node.viewY;
      long curZ = node.viewZ;
      // Linear interpolation in depth: prev (x 0, z 4096), current (x 8192, z 12288) and distance
      // 8192 give x = (8192*4096 + 0)/8192 = 4096.
      outPos.x = ((curX - prevX) * (distance - prevZ) + prevX * (curZ - prevZ)) / (curZ - prevZ);
      outPos.y = ((curY - prevY) * (distance - prevZ) + prevY * (curZ - prevZ)) / (curZ - prevZ);
      return node.prev;
   }

   // Intersects the ray from (rayX, 0) to (endX, rayLength) in view space with the track segments.
   final long castRay(long rayX, long rayY, long endX, long rayLength, TrackNode startNode) {
      // Returns the depth along the ray of the first crossing found walking from startNode (or
      // firstNode), or -4096 for none. Segments use viewY as the horizontal axis and viewZ as
      // depth, so rebuildView must have run.
      TrackNode start = this.firstNode;
      if(startNode != null) {
         start = startNode;
      }

      TrackNode first = start;

      do {
         // Only segments with an end at depth >= 0 and depth increasing along the chain are
         // tested.
         if((start.viewZ >= 0L || start.next.viewZ >= 0L) && start.viewZ < start.next.viewZ) {
            long segX1 = start.viewY;
            long segZ1 = start.viewZ;
            long segX2 = start.next.viewY;
            long segZ2 = start.next.viewZ;
            // Both lines take the form A*x + B*z + C = 0, with C divided by 4096 to stay in fixed
            // point.
            long rayA = rayLength;
            long rayB = rayX - endX;
            long rayC = -(rayA * rayX) / 4096L;
            long segA = segZ2 - segZ1;
            long segB = segX1 - segX2;
            long segC = -(segA * segX1 + segB * segZ1) / 4096L;
            long det;
            long hit;
            // A zero determinant means parallel lines and counts as a miss; otherwise Cramer's
            // rule gives the crossing.
            if((det = (rayA * segB - segA * rayB) / 4096L) == 0L) {
               hit = -4096L;
            } else {
               long numX = segC * rayB - rayC * segB;
               long numZ = segA * rayC - rayA * segC;
               long hx = numX / det;
               long hz = numZ / det;
               // Vertical lines get their exact x, so the division's rounding does not apply
               // there.
               if(segX1 == segX2) {
                  hx = segX1;
               }

               if(rayX == endX) {
                  hx = rayX;
               }

               // The crossing counts only if Intersect.contains accepts it for both the ray and
               // the segment.
               if(!Intersect.contains(rayX, 0L, endX, rayLength, hx, hz)) {
                  hit = -4096L;
               } else if(!Intersect.contains(segX1, segZ1, segX2, segZ2, hx, hz)) {
                  hit = -4096L;
               } else if(rayX != endX) {
                  hit = 4096L * (hx - rayX) / (endX - rayX);
               } else {
                  hit = 4096L * hz / rayA;
               }
            }

            if(hit >= 0L) {
               return hit * rayLength / 4096L;
            }
         }

         // Stops searching once a node lies beyond 900 units (3686400) of depth.
         if(start.viewZ > 3686400L) {
            return -4096L;
         }
      } while((start = start.next) != null && start != first);

      return -4096L;
   }

   /**
    * Resets the chain to one node at the origin with distance 0 and speed 1.0, zeroes totalLength
    * and puts prevOffset back to its start marker.
    */
   private void addStartNode(long x, long y, long z, TrackPiece piece) {
      this.firstNode = new TrackNode();
      this.firstNode.x = 0L;
      this.firstNode.y = 0L;
      this.firstNode.z = 0L;
      this.firstNode.distance = 0L;
      this.firstNode.next = null;
      this.firstNode.prev = null;
      this.firstNode.piece = piece;
      this.firstNode.speedFactor = 4096L;
      this.totalLength = 0L;
      this.prevOffset.x = -409600L;
      this.prevOffset.y = -409600L;
   }

   /**
    * Counts nodes until the chain ends or returns to firstNode, so it works on open and closed
    * chains; 0 when empty.
    */
   private int countNodes() {
      if(this.firstNode == null) {
         return 0;
      } else {
         int count = 1;

         for(TrackNode n = this.firstNode; n.next != null && n.next != this.firstNode; ++count) {
            n = n.next;
         }

         return count;
      }
   }

   /**
    * Follows next index times from firstNode; null if an open chain ends first, and on a closed
    * chain indexes past the end wrap around.
    */
   private TrackNode nodeAt(int index) {
      if(this.firstNode == null) {
         return null;
      } else {
         TrackNode n = this.firstNode;

         for(int i = 0; i != index; ++i) {
            n = n.next;
            if(n == null) {
               return null;
            }
         }

         return n;
      }
   }

   /**
    * Last node before the chain ends or loops back; on a closed chain that is firstNode.prev.
    */
   private TrackNode lastNode() {
      if(this.firstNode == null) {
         return null;
      } else {
         TrackNode n;
         for(n = this.firstNode; n.next != null && n.next != this.firstNode; n = n.next) {
            ;
         }

         return n;
      }
   }

   /**
    * Appends after the node whose next is null, so it needs an open chain. segmentLength is the
    * distance from that node, distance is the running sum, and totalLength follows the newest
    * node. speedFactor starts at 1.0 until buildTrack recomputes it.
    */
   private TrackNode appendNode(long x, long y, long z) {
      if(this.firstNode == null) {
         System.out.println("ERROR: m_pFirstTrackNode is null...");
      }

      TrackNode n;
      for(n = this.firstNode; n.next != null; n = n.next) {
         ;
      }

      long d = MathUtil.sqrt((x - n.x) * (x - n.x) / 4096L + (y - n.y) * (y - n.y) / 4096L + (z - n.z) * (z - n.z) / 4096L);
      n.next = new TrackNode();
      n.next.x = x;
      n.next.y = y;
      n.next.z = z;
      n.next.speedFactor = 4096L;
      n.next.distance = n.distance + d;
      n.next.segmentLength = d;
      n.next.next = null;
      n.next.prev = n;
      this.totalLength = n.next.distance;
      return n.next;
   }

   // Cubic ease curve (Bezier with control values 0, 0, 1, 1) for t in [0, 4096].
   private static long bezierBlend(long t) {
      if(t <= 0L) {
         return 0L;
      } else if(t >= 4096L) {
         return 4096L;
      } else {
         // Evaluates 3t^2(1-t) + t^3; at t = 2048 this gives (3*1024*2048 + 512*4096)/4096 = 2048,
         // so the midpoint maps to one half.
         long t2 = t * t / 4096L;
         long t3 = t * t2 / 4096L;
         long u = 4096L - t;
         return ((3L * t2 * u << 12) / 4096L + (t3 << 12)) / 4096L;
      }
   }

   /**
    * Lays the chain piece by piece: straights and curves continue the last segment's direction,
    * and a spline piece or a curve that comes back near the start closes the loop. The code after
    * the piece loop needs that closed loop, since totalLength comes from firstNode.prev; it then
    * visits every node once to set quarter markers and speed factors.
    */
   private void buildTrack() {
      System.out.println("CreateTrackFromPieces...");
      this.firstNode = null;
      int n = this.pieces.length;

      pieceLoop:
      for(int i = 0; i < n; ++i) {
         TrackPiece piece = this.pieces[i];
         if(piece.type == 0) {
            // straight piece
            long len = piece.length << 12;
            long height = piece.height << 12;
            int nodeCount;
            // An empty chain first gets the origin node, so a first straight starts from it.
            if((nodeCount = this.countNodes()) == 0) {
               this.addStartNode(0L, 0L, 0L, piece);
               nodeCount = 1;
            }

            long baseY = this.lastNode().y;
            long step = straightStep << 12;
            long dist = 0L;
            // The first straight runs along +z from the origin; later ones follow the last
            // segment's direction.
            if(nodeCount == 1) {
               do {
                  // Nodes every 50 units, the last clamped to the piece end, so a 120-unit
                  // straight gives nodes at 50, 100 and 120; height follows the ease curve from
                  // the last node's height.
                  if((dist += step) > len) {
                     dist = len;
                  }

                  long yOffset = bezierBlend(4096L * dist / len) * height / 4096L;
                  this.appendNode(0L, baseY + yOffset, dist).piece = piece;
               } while(dist < len);
               continue;
            }

            TrackNode prev = this.nodeAt(nodeCount - 2);
            TrackNode last = this.nodeAt(nodeCount - 1);
            Vec2 dir = new Vec2();
            dir.x = last.x - prev.x;
            dir.y = last.z - prev.z;
            dir.normalize();

            do {
               if((dist += step) > len) {
                  dist = len;
               }

               long yOffset = bezierBlend(4096L * dist / len) * height / 4096L;
               this.appendNode(last.x + dir.x * dist / 4096L, last.y + yOffset, last.z + dir.y * dist / 4096L).piece = piece;
            } while(dist < len);
         } else {
            if(piece.type == TrackPiece.TYPE_CURVE) {
               // Angle, length and height are whole numbers shifted into fixed point.
               long angle = piece.angle << 12;
               long arcLength = piece.length << 12;
               long height = piece.height << 12;
               // Step length is arc length over the number of 2-degree steps: 90 degrees over 180
               // units gives (368640<<12)/8192 = 184320 (45 steps), and (737280<<12)/184320 =
               // 16384, 4 units per node.
               long stepLen = MathUtil.abs((arcLength << 12) / ((angle << 12) / curveStep));
               int nodeCount = this.countNodes();
               long heading = 0L;
               if(nodeCount == 0) {
                  this.addStartNode(0L, 0L, 0L, piece);
                  nodeCount = 1;
               }

               // With earlier segments the curve starts from their heading; a curve placed first
               // starts at heading 0.
               if(nodeCount != 1) {
                  TrackNode prev = this.nodeAt(nodeCount - 2);
                  TrackNode last = this.nodeAt(nodeCount - 1);
                  Vec2 dir = new Vec2();
                  dir.x = last.x - prev.x;
                  dir.y = last.z - prev.z;
                  dir.normalize();
                  heading = Vec2.angle(dir);
               }

               long endHeading = heading + angle;
               // Each node steps from the previous one in x/z, while its height is measured from
               // the curve's starting node.
               TrackNode baseNode = this.nodeAt(nodeCount - 1);
               TrackNode prevNode = this.nodeAt(nodeCount - 1);
               long travelled = 0L;

               // Each pass turns 2 degrees toward endHeading; the piece ends on the first step
               // beyond it, so no node lies past endHeading.
               while(true) {
                  travelled += curveStep;
                  if(angle > 0L ? (heading += curveStep) > endHeading : (heading -= curveStep) < endHeading) {
                     continue pieceLoop;
                  }

                  Vec2 dir = new Vec2();
                  int degree;
                  // Whole degrees index the direction tables, with one wrap each way; heading
                  // -8192 (-2 degrees) gives index 358.
                  if((degree = (int)(heading / 4096L)) >= 360) {
                     degree -= 360;
                  }

                  if(degree < 0) {
                     degree += 360;
                  }

                  dir.x = MathUtil.dirXTable[degree];
                  dir.y = MathUtil.dirZTable[degree];
                  // travelled grows by 2 degrees per step, so it equals the angle turned so far
                  // and eases height over the whole curve.
                  long yOffset = bezierBlend(4096L * travelled / Math.abs(angle)) * height / 4096L;
                  TrackNode node = this.appendNode(prevNode.x + dir.x * stepLen / 4096L, baseNode.y + yOffset, prevNode.z + dir.y * stepLen / 4096L);
                  node.piece = piece;
                  // the curve reached the start: close the loop
                  if(MathUtil.abs(node.x - this.firstNode.x) < 819L && MathUtil.abs(node.y - this.firstNode.y) < 819L && MathUtil.abs(node.z - this.firstNode.z) < 819L) {
                     // The node that reached the start is left out: its predecessor links straight
                     // to firstNode, and the loop length adds the horizontal gap between them.
                     TrackNode prev = node.prev;
                     prev.next = this.firstNode;
                     this.firstNode.prev = prev;
                     long gap = MathUtil.sqrt((prev.x - this.firstNode.x) * (prev.x - this.firstNode.x) / 4096L + (prev.z - this.firstNode.z) * (prev.z - this.firstNode.z) / 4096L);
                     this.totalLength = prev.distance + gap;
                     continue pieceLoop;
                  }

                  prevNode = node;
               }
            }

            if(piece.type == TrackPiece.TYPE_SPLINE) {
               // closing spline from the last node back to the first one
               int s = piece.segments;
               // Needs at least two nodes so the last segment gives a start tangent.
               if(this.countNodes() >= 2) {
                  TrackNode lastN = this.lastNode();
                  Vec3 v0 = new Vec3();
                  v0.x = lastN.x;
                  v0.y = lastN.y;
                  v0.z = lastN.z;
                  Vec3 v3 = new Vec3();
                  v3.x = this.firstNode.x;
                  v3.y = this.firstNode.y;
                  v3.z = this.firstNode.z;
                  Vec3 v0v3 = new Vec3();
                  v0v3.x = v3.x - v0.x;
                  v0v3.y = v3.y - v0.y;
                  v0v3.z = v3.z - v0.z;
                  long distV0V3 = v0v3.normalize();
                  // First control point: the last node plus the last segment's direction times 0.4
                  // (1638/4096) of the straight distance to firstNode.
                  Vec3 v1 = new Vec3();
                  v1.x = v0.x - lastN.prev.x;
                  v1.y = v0.y - lastN.prev.y;
                  v1.z = v0.z - lastN.prev.z;
                  v1.normalize();
                  v1.x *= 1638L * distV0V3 / 4096L;
                  v1.x /= 4096L;
                  v1.y *= 1638L * distV0V3 / 4096L;
                  v1.y /= 4096L;
                  v1.z *= 1638L * distV0V3 / 4096L;
                  v1.z /= 4096L;
                  v1.x += v0.x;
                  v1.y += v0.y;
                  v1.z += v0.z;
                  // Second control point: firstNode moved back against the first segment's
                  // direction by the same 0.4 of that distance, so the curve meets the first
                  // segment along its line.
                  Vec3 v2 = new Vec3();
                  v2.x = v3.x - this.firstNode.next.x;
                  v2.y = v3.y - this.firstNode.next.y;
                  v2.z = v3.z - this.firstNode.next.z;
                  v2.normalize();
                  v2.x *= 1638L * distV0V3 / 4096L;
                  v2.x /= 4096L;
                  v2.y *= 1638L * distV0V3 / 4096L;
                  v2.y /= 4096L;
                  v2.z *= 1638L * distV0V3 / 4096L;
                  v2.z /= 4096L;
                  v2.x += v3.x;
                  v2.y += v3.y;
                  v2.z += v3.z;
                  // Points are taken at t = 4096/s, 2*4096/s and so on; s = 8 gives t = 512 up to
                  // 4096. The Bernstein sums carry an extra factor of 4096, removed when the node
                  // is appended.
                  long invSteps = 4096 / s;
                  for(long t = invSteps; t <= 4096L; t += invSteps) {
                     long t2 = t * t / 4096L;
                     long t3 = t * t2 / 4096L;
                     long u = 4096L - t;
                     long u2 = u * u / 4096L;
                     long u3 = u * u2 / 4096L;
                     long qx = u3 * v0.x + 3L * t * u2 * v1.x / 4096L + 3L * t2 * u * v2.x / 4096L + t3 * v3.x;
                     long qy = u3 * v0.y + 3L * t * u2 * v1.y / 4096L + 3L * t2 * u * v2.y / 4096L + t3 * v3.y;
                     long qz = u3 * v0.z + 3L * t * u2 * v1.z / 4096L + 3L * t2 * u * v2.z / 4096L + t3 * v3.z;
                     TrackNode node = this.appendNode(qx / 4096L, qy / 4096L, qz / 4096L);
                     node.piece = piece;
                     // Closes when a point comes within 30 units (122880) of firstNode
                     // horizontally; that point is dropped, its predecessor links to firstNode,
                     // and the gap becomes firstNode's segmentLength.
                     if(MathUtil.sqrt((node.x - this.firstNode.x) * (node.x - this.firstNode.x) / 4096L + (node.z - this.firstNode.z) * (node.z - this.firstNode.z) / 4096L) <= 122880L) {
                        TrackNode prev = node.prev;
                        long gap = MathUtil.sqrt((prev.x - this.firstNode.x) * (prev.x - this.firstNode.x) / 4096L + (prev.z - this.firstNode.z) * (prev.z - this.firstNode.z) / 4096L);
                        this.totalLength = prev.distance + gap;
                        prev.next = this.firstNode;
                        this.firstNode.prev = prev;
                        this.firstNode.segmentLength = gap;
                        break;
                     }
                  }
               }
            }
         }
      }

      // Loop length is the last node's distance plus the horizontal closing gap.
      this.totalLength = this.firstNode.prev.distance + MathUtil.sqrt((this.firstNode.x - this.firstNode.prev.x) * (this.firstNode.x - this.firstNode.prev.x) / 4096L + (this.firstNode.z - this.firstNode.prev.z) * (this.firstNode.z - this.firstNode.prev.z) / 4096L);
      System.out.println("CalculateVelocityFactors...");
      this.quarterNode1 = null;
      this.halfNode = null;
      this.quarterNode3 = null;
      TrackNode tNode = this.firstNode;

      while(true) {
         boolean isLastNode = false;
         if(tNode.next == null || tNode.next == this.firstNode) {
            isLastNode = true;
         }

         // Each marker is three nodes before the first node past its fraction, so searches from it
         // start slightly early.
         if(this.quarterNode1 == null && tNode.distance > this.totalLength / 4L) {
            this.quarterNode1 = tNode.prev.prev.prev;
         }

         if(this.halfNode == null && tNode.distance > this.totalLength / 2L) {
            this.halfNode = tNode.prev.prev.prev;
         }

         if(this.quarterNode3 == null && tNode.distance > 3L * this.totalLength / 4L) {
            this.quarterNode3 = tNode.prev.prev.prev;
         }

         // Speed factor is the turn between incoming and outgoing horizontal directions per unit
         // of their combined length: a 2-degree turn (8192) between two 4-unit segments gives
         // 4096*8192/32768 = 1024, and on the flat 1024*2/3 = 682.
         if(tNode.prev != null && tNode.next != null) {
            Vec2 v1 = new Vec2();
            v1.x = tNode.x - tNode.prev.x;
            v1.y = tNode.z - tNode.prev.z;
            long la = v1.normalize();
            Vec2 v2 = new Vec2();
            v2.x = tNode.next.x - tNode.x;
            v2.y = tNode.next.z - tNode.z;
            long lb = v2.normalize();
            long beta;
            // acos of the dot product, folded so the angle is at most 180 degrees.
            if((beta = MathUtil.acos((v1.x * v2.x + v1.y * v2.y) / 4096L)) > 737280L) {
               beta = 1474560L - beta;
            }

            long ratio = 4096L * MathUtil.abs(beta) / (lb + la);
            tNode.speedFactor = MathUtil.abs(ratio);
            // slope of the segment changes the factor as well
            Vec2 ts = new Vec2();
            ts.y = lb;
            ts.x = tNode.next.y - tNode.y;
            ts.normalize();
            long h;
            // Slope angle of the outgoing segment from (rise, length), made negative above 200
            // degrees; positive angles are divided by 180 and others by 120, so equal slopes shift
            // the factor by different amounts in each direction.
            if((h = Vec2.angle(ts)) > 819200L) {
               h -= 1474560L;
            }

            long slopeAdjust;
            if(h > 0L) {
               slopeAdjust = h / 180L;
            } else {
               slopeAdjust = h / 120L;
            }

            tNode.speedFactor += slopeAdjust;
            // Scales by 2/3 and clamps to [0, 2048], at most 0.5.
            tNode.speedFactor <<= 1;
            tNode.speedFactor /= 3L;
            if(tNode.speedFactor > 2048L) {
               tNode.speedFactor = 2048L;
            }

            if(tNode.speedFactor < 0L) {
               tNode.speedFactor = 0L;
            }
         }

         if(isLastNode) {
            System.out.println("...OK");
            return;
         }

         tNode = tNode.next;
      }
   }

   /**
    * A lap of 3000 gives boundaries 1000 and 2000.
    */
   final void setLapLength(long length) {
      this.lapLength = length;
      this.sectorLengths[0] = this.lapLength / 3L;
      this.sectorLengths[1] = 2L * this.lapLength / 3L;
   }

   /**
    * Reads a one-byte piece count, lets each TrackPiece read its own record from the stream in
    * order, then builds the chain, replacing any earlier one.
    */
   public final void deserialize(DataInputStream dis) throws IOException {
      System.out.println("Track.deSerialize");
      System.out.println("int bTrackPieces = (int)dis.readByte();");
      byte bTrackPieces = dis.readByte();
      System.out.println("...OK");
      this.pieces = new TrackPiece[bTrackPieces];

      for(int i = 0; i < bTrackPieces; ++i) {
         System.out.println("deSerialize piecetrack " + (i + 1) + " / " + bTrackPieces);
         this.pieces[i] = new TrackPiece();
         this.pieces[i].deserialize(dis);
      }

      this.buildTrack();
   }

   /**
    * Releases pieces and unlinks nodes; expects deserialize to have run and the loop to be closed,
    * since the walk follows next until it returns to firstNode.
    */
   public final void clear() {
      this.quarterNode1 = null;
      this.halfNode = null;
      this.quarterNode3 = null;
      this.samples.removeAllElements();
      int n = this.pieces.length;

      for(int i = 0; i < n; ++i) {
         this.pieces[i].release();
         this.pieces[i] = null;
      }

      this.pieces = null;
      TrackNode first = this.firstNode;
      TrackNode node = first;

      // Clears prev and piece on every node; firstNode's piece is cleared on the last pass when
      // the walk returns to it, after which only its next link is cut.
      do {
         node.prev = null;
         node = node.next;
         node.piece = null;
         node.prev = null;
      } while(node != first);

      node.next = null;
      this.firstNode = null;
   }
}
