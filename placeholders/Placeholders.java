/*
 * Generates placeholder resources under the folder named by the first argument: each IMAGES spec
 * becomes a flat PNG through blank, digits draws two digit strips, and two empty MIDI files are
 * written for tunes 0 and 1, the indexes GameCanvas passes to soundPlayer.play. A spec is one
 * space-separated string, and a path holding %d is written once for every index of an inclusive
 * range. write makes missing parent folders first, so the output folder need not exist beforehand.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Build step (run by Maven before the tests): writes the game's missing art and music as blank
 * placeholders into the folder given, sized for the 320x240 layouts. Each image is one flat
 * colour with a darker edge; the two digit strips carry plain digits so that numbers read.
 */
public class Placeholders {
   /** Path (with %d, a range of indexes), width, height and colour. */
   private static final String[] IMAGES = {
      "/logo/pslogo.png 320 240 303848", "/logo/a_%d.png 0-3 40 20 808890", "/logo/a_4.png 160 80 707c8c",
      "/cover/m_0.png 320 240 303848", "/cover/uuu%d.png 0-2 16 16 404040",
      "/cover/z%d.png 0-6 20 24 c8a060", "/cover/z7.png 30 36 8b5a2b",
      "/ui/frame0.png 4 4 404040", "/ui/frame1.png 20 20 6b4a2a", "/ui/frame2.png 120 6 6b4a2a",
      "/ui/frame3.png 15 10 6b4a2a", "/ui/frame4.png 3 16 6b4a2a",
      "/ui/tab0.png 4 4 404040", "/ui/tab1.png 20 20 6b4a2a", "/ui/tab2.png 120 6 6b4a2a",
      "/ui/tab3.png 20 30 8b5a2b", "/ui/tab4.png 3 16 6b4a2a", "/ui/tab%d.png 5-10 20 20 c8a060",
      "/ui/ju0.png 60 24 5a4a6a", "/ui/ju1.png 70 16 5a4a6a", "/ui/ju2.png 60 12 5a4a6a",
      "/ui/ju%d.png 3-4 20 20 5a4a6a", "/ui/ju5.png 60 20 7a6a8a", "/ui/ju%d.png 6-8 16 16 5a4a6a",
      "/ui/ju%d.png 9-13 40 16 9a8aaa", "/ui/ju14.png 8 8 404040", "/ui/ju15.png 90 220 3a3050",
      "/ui/ju16.png 120 24 5a4a6a", "/ui/ju17.png 100 20 5a4a6a", "/ui/ju18.png 10 10 e0c040",
      "/ui/ju19.png 60 16 9a8aaa", "/ui/ju%d.png 20-24 60 14 9a8aaa", "/ui/ju%d.png 25-26 30 16 9a8aaa",
      "/ui/ju27.png 6 6 d0b080", "/ui/ju28.png 8 8 404040", "/ui/ju29.png 22 40 5a4a6a",
      "/ui/ju30.png 24 12 9a8aaa", "/ui/ju%d.png 31-33 16 8 9a8aaa", "/ui/ju34.png 30 16 7a6a8a",
      "/ui/ju35.png 14 18 7a6a8a", "/ui/ju%d.png 36-39 12 12 c8a060", "/ui/ju40.png 6 6 d0b080",
      "/ui/ju%d.png 41-43 8 8 404040", "/ui/tx_%d.png 0-3 36 36 8090a0",
      "/ui/icon0.png 8 8 404040", "/ui/icon1.png 40 70 7a6a8a", "/ui/icon3.png 8 8 404040",
      "/ui/icon%d.png 4-6 30 12 c8a060", "/ui/icon7.png 14 12 e0c040", "/ui/icon%d.png 8-9 8 8 404040",
      "/ui/jian.png 8 8 e0c040", "/ui/zd21.png 6 6 d0b080", "/ui/l0.png 8 8 404040", "/ui/l1.png 54 32 7a6a8a",
      "/ui/l2.png 34 20 7a6a8a", "/ui/l3.png 40 20 9a8aaa", "/ui/l4.png 40 16 9a8aaa", "/ui/l5.png 30 16 c8a060",
      "/ui/l6.png 30 16 808080", "/ui/z%d.png 0-1 40 16 9a8aaa", "/ui/z2.png 8 60 5a4a6a", "/ui/z3.png 8 8 e0c040",
      "/ui/z4.png 66 90 5a4a6a", "/ui/row.png 70 14 9a8aaa", "/arrow.png 10 10 e0c040"};

   /** Digits 0 to 9 on a 3 x 5 grid, one row of three bits a line. */
   private static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111",
      "111001111001111", "101101111001001", "111100111001111", "111100111101111", "111001001001001",
      "111101111101111", "111101111001111"};

   /** An empty MIDI tune: one track that only ends. */
   private static final byte[] TUNE = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
      'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xff, 0x2f, 0};

   public static void main(String[] args) throws IOException {
      // args[0] is required; without it the run stops with an ArrayIndexOutOfBoundsException
      // before anything is written.
      File root = new File(args[0]);
      for (String spec : IMAGES) {
         String[] f = spec.split(" ");
         // A %d spec has the extra range field, so width, height and colour move from f[1..3] to
         // f[2..4]; "/ui/tab%d.png 5-10 20 20 c8a060" writes tab5 to tab10, six 20 x 20 images
         // with both ends included.
         if (f[0].contains("%d")) {
            String[] range = f[1].split("-");
            for (int i = Integer.parseInt(range[0]); i <= Integer.parseInt(range[1]); ++i) {
               write(root, String.format(f[0], i), blank(f[2], f[3], f[4]));
            }
         } else {
            write(root, f[0], blank(f[1], f[2], f[3]));
         }
      }
      // The digit strips are not in IMAGES: num02.png is ten 13 x 13 cells (130 x 13 in all) and
      // icon2.png ten 6 x 7 cells, the side-by-side layout GraphicsUtil.drawNumber cuts digits
      // from.
      write(root, "/num02.png", digits(13, 13));
      write(root, "/ui/icon2.png", digits(6, 7));
      for (int tune = 0; tune < 2; ++tune) {
         // Tune files are written directly rather than through write, so their folder gets its own
         // mkdirs.
         File file = new File(root, "sound/" + tune + ".mid");
         file.getParentFile().mkdirs();
         try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(TUNE);
         }
      }
   }

   private static BufferedImage blank(String width, String height, String colour) {
      int w = Integer.parseInt(width);
      int h = Integer.parseInt(height);
      // The colour is parsed as hex, and OR-ing in 0xff000000 makes the fill fully opaque.
      int fill = 0xff000000 | Integer.parseInt(colour, 16);
      // Halves each channel for the edge: the shift moves every channel's low bit into the top bit
      // of the channel below, and the 0x7f7f7f mask clears those bits and the alpha, so 808080
      // gives an edge of 404040.
      int edge = 0xff000000 | (fill >> 1 & 0x7f7f7f);
      BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
      for (int y = 0; y < h; ++y) {
         for (int x = 0; x < w; ++x) {
            // Images two pixels or thinner in either direction stay solid fill; a 3 x 16 image
            // gets edge columns at x 0 and 2 with one fill column between.
            boolean border = w > 2 && h > 2 && (x == 0 || y == 0 || x == w - 1 || y == h - 1);
            image.setRGB(x, y, border ? edge : fill);
         }
      }
      return image;
   }

   /** Ten cells of cellWidth x cellHeight, dark digits on light grey. */
   private static BufferedImage digits(int cellWidth, int cellHeight) {
      BufferedImage image = new BufferedImage(cellWidth * 10, cellHeight, BufferedImage.TYPE_INT_ARGB);
      // The glyph scale is the largest whole factor that fits the 3 x 5 grid with at least one
      // pixel to spare, never below 1: 13 x 13 cells give min(12/3, 12/5) = 2, so 6 x 10 glyphs; 6
      // x 7 cells give 1.
      int scale = Math.max(1, Math.min((cellWidth - 1) / 3, (cellHeight - 1) / 5));
      for (int x = 0; x < image.getWidth(); ++x) {
         for (int y = 0; y < cellHeight; ++y) {
            int cell = x / cellWidth;
            // gx and gy map the pixel to a grid cell after centring the glyph; for 13 x 13 cells
            // the glyph starts at x offset (13 - 6) / 2 = 3 and y offset (13 - 10) / 2 = 1.
            int gx = (x % cellWidth - (cellWidth - 3 * scale) / 2) / scale;
            int gy = (y - (cellHeight - 5 * scale) / 2) / scale;
            // The left and top tests compare raw offsets rather than gx and gy, because integer
            // division truncates toward zero: a pixel one column left of the glyph at scale 2
            // would still give gx 0.
            boolean inside = x % cellWidth >= (cellWidth - 3 * scale) / 2 && gx < 3 && y >= (cellHeight - 5 * scale) / 2 && gy < 5;
            // Each DIGITS string is read row by row, the bit at gy * 3 + gx.
            boolean ink = inside && DIGITS[cell].charAt(gy * 3 + gx) == '1';
            image.setRGB(x, y, ink ? 0xff000000 : 0xfff0f0f0);
         }
      }
      return image;
   }

   private static void write(File root, String path, BufferedImage image) throws IOException {
      File file = new File(root, path);
      // ImageIO.write does not create folders, so nested paths such as /ui/... need their parents
      // made first in a fresh root.
      file.getParentFile().mkdirs();
      ImageIO.write(image, "png", file);
   }
}
