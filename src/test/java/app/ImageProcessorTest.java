/*
 * JUnit 5 tests cover two ImageProcessor operations, a per-band lookup-table remap and a windowed
 * minimum, reading the results back through getImageDataShort and getDataShorts.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.awt.Image;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class ImageProcessorTest {

	  @Test
	  void imageRemapLooksUpEveryBandInItsOwnRow()
	  {
	      BufferedImage image = new BufferedImage(3, 1, BufferedImage.TYPE_INT_RGB);
	      image.getRaster().setSamples(0, 0, 3, 1, 0, new int[] { 71, 72, 200 });
	      // Bands 0 and 1 get the same samples 71, 72 and 200, while band 2 stays 0.
	      image.getRaster().setSamples(0, 0, 3, 1, 1, new int[] { 71, 72, 200 });
	      short[][] table = new short[4][256];
	      for (int i = 72; i < 256; i++)
	          table[0][i] = 255;
	      // Row 0 thresholds at 72 and row 1 maps only 200 to 9; the same inputs give different
	      // outputs in the two bands, which shows that each band reads its own row.
	      table[1][200] = 9;
	      short[][] mask = ImageProcessor.getImageDataShort(ImageProcessor.ImageRemap(image, table));
	      assertArrayEquals(new short[] { 0, 255, 255 }, mask[0]);
	      assertArrayEquals(new short[] { 0, 0, 9 }, mask[1]);
	  }

	  @Test
	  void imageMinimumErodesABrightBlockByHalfTheWindow()
	  {
	      BufferedImage image = new BufferedImage(9, 9, BufferedImage.TYPE_USHORT_GRAY);
	      // The bright block covers x 1..7 and y 1..8, so it touches the bottom edge but no other
	      // edge.
	      for (int y = 1; y < 9; y++)
	          for (int x = 1; x < 8; x++)
	              image.getRaster().setSample(x, y, 0, 60000);
	      Image minimum = ImageProcessor.ImageMinimum(image, 5, 5);
	      short[] row = new short[9], bottom = new short[9];
	      // (-5536 is 60000 as a short) the block shrinks by two on each side; the image border clips the window
	      row[3] = row[4] = row[5] = -5536;
	      bottom[3] = bottom[4] = bottom[5] = -5536;
	      // Rows 0..2 are all 0 because their windows reach row 0. Row 3 keeps x 3..5, whose
	      // windows fit inside x 1..7 and y 1..5. Row 8's window is cut at the edge to y 6..8, all
	      // bright, so it also keeps x 3..5.
	      short[] data = ImageProcessor.getDataShorts(minimum);
	      assertArrayEquals(new short[9], java.util.Arrays.copyOfRange(data, 2 * 9, 3 * 9));
	      assertArrayEquals(row, java.util.Arrays.copyOfRange(data, 3 * 9, 4 * 9));
	      assertArrayEquals(bottom, java.util.Arrays.copyOfRange(data, 8 * 9, 9 * 9));
	  }
}
