package dormerix.track;

import java.io.DataInputStream;
import java.io.IOException;

// One piece of a track file: a straight (type 0), a curve or a closing spline, with its samples.
final class TrackPiece {
   public static final int TYPE_CURVE = 1;
   public static final int TYPE_SPLINE = 2;
   // In whole units; Track shifts them to 12-bit.
   public int type;
   public int length;
   public int angle;
   public int height;
   public int segments;
   private Sample[] samples = new Sample[0];

   // Reads one piece record: byte type, short length, angle, height, segments, unsigned byte
   // sample count, then per sample short x, y, z.
   public final void deserialize(DataInputStream dis) throws IOException {
      this.type = dis.readByte();
      this.length = dis.readShort();
      this.angle = dis.readShort();
      this.height = dis.readShort();
      this.segments = dis.readShort();
      this.samples = new Sample[dis.readUnsignedByte()];

      for(int i = 0; i < this.samples.length; ++i) {
         Sample s = new Sample();
         s.x = dis.readShort() << 12;
         s.y = dis.readShort() << 12;
         s.z = dis.readShort() << 12;
         this.samples[i] = s;
      }
   }

   public final int getSampleCount() {
      return this.samples.length;
   }

   public final Sample getSample(int i) {
      return this.samples[i];
   }

   public final void release() {
      this.samples = new Sample[0];
   }
}
