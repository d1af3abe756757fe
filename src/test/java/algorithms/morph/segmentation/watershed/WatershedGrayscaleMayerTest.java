/*
 * JUnit 5 tests cover four WatershedGrayscaleMayer entry points: ProcessFilter on an image,
 * RegionProcessFilterBuffer with a region mask, ProbabilityProcessFilterBuffer with seed labels
 * and priorities, and BaysianProbabilityProcessFilterBuffer with one BasinSpaceData per label.
 * After each run, the row helper reads labels from getPixelsMap3D. Some tests reuse one instance
 * for several runs and expect each run's own result.
 */
package algorithms.morph.segmentation.watershed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/**
 * Every case floods one row of seven voxels from a seed at each end.
 */
class WatershedGrayscaleMayerTest {

	  static final int W = WatershedCommon.WSHED, I = WatershedCommon.INIT;

	  /**
	   * Reads slice 0, row 0 of the map, which is indexed [z][y][x].
	   */
	  static int[] row(WatershedGrayscaleMayer watershed)
	  {
	      int[] labels = new int[7];
	      for (int x = 0; x < 7; x++)
	          labels[x] = watershed.getPixelsMap3D()[0][0][x].Label;
	      return labels;
	  }

	  @Test
	  void processFilterFloodsFromTheRegionalMinima()
	  {
	      BufferedImage image = new BufferedImage(7, 1, BufferedImage.TYPE_INT_RGB);
	      // The two ends, value 0, become basins 1 and 2, and the peak 5 at x 3, where they meet,
	      // becomes a line voxel.
	      image.getRaster().setSamples(0, 0, 7, 1, 0, new int[] { 0, 1, 2, 5, 2, 1, 0 });
	      WatershedGrayscaleMayer watershed = new WatershedGrayscaleMayer(8);
	      Hashtable<String, WatershedPixel> pixels = watershed.ProcessFilter(image);
	      assertEquals(7, pixels.size());
	      assertArrayEquals(new int[] { 1, 1, 1, W, 2, 2, 2 }, row(watershed));
	      assertEquals(W, pixels.get("3,0").Label);
	      assertEquals(3, watershed.getLabelCount());
	  }

	  @Test
	  void regionProcessFilterFloodsOnlyInsideTheRegion()
	  {
	      short[][] input = { { 0, 1, 2, 5, 2, 1, 0 } };
	      WatershedGrayscaleMayer watershed = new WatershedGrayscaleMayer(6);
	      // The whole row is inside the region, so the result matches the unmasked flood.
	      watershed.RegionProcessFilterBuffer(input, new short[][] { { 1, 1, 1, 1, 1, 1, 1 } }, 7, 1);
	      assertArrayEquals(new int[] { 1, 1, 1, W, 2, 2, 2 }, row(watershed));
	      // cut off from its neighbour, the right seed keeps its voxel and the left basin takes the ridge
	      watershed.RegionProcessFilterBuffer(input, new short[][] { { 1, 1, 1, 1, 1, 0, 1 } }, 7, 1);
	      // x 5 lies outside the region and stays I; with nothing arriving from the right, basin 1
	      // floods through x 3 and x 4.
	      assertArrayEquals(new int[] { 1, 1, 1, 1, 1, I, 2 }, row(watershed));
	      assertEquals(3, watershed.getLabelCount());
	  }

	  @Test
	  void probabilityProcessFilterFloodsTheMostProbableFirst()
	  {
	      // The seed values 3 and 7 become the labels themselves, not 1 and 2.
	      short[][] seeds = { { 3, 0, 0, 0, 0, 0, 7 } };
	      WatershedGrayscaleMayer watershed = new WatershedGrayscaleMayer(6);
	      watershed.ProbabilityProcessFilterBuffer(seeds, new short[][] { { 100, 50, 50, 50, 50, 50, 100 } }, 7, 1, 100, 7);
	      // Equal priorities on both sides meet in the middle, at x 3.
	      assertArrayEquals(new int[] { 3, 3, 3, W, 7, 7, 7 }, row(watershed));
	      assertEquals(3, watershed.getLabelCount());
	      // the right side is more probable, so its basin reaches past the middle
	      watershed.ProbabilityProcessFilterBuffer(seeds, new short[][] { { 100, 10, 10, 10, 90, 90, 100 } }, 7, 1, 100, 7);
	      // With 90 at x 4 and 5 against 10 on the left, basin 7 takes x 3 and the line moves to x
	      // 2.
	      assertArrayEquals(new int[] { 3, 3, W, 7, 7, 7, 7 }, row(watershed));
	      // voxels near the background go last, background (0) is never flooded
	      watershed.ProbabilityProcessFilterBuffer(seeds, new short[][] { { 100, -1, 10, 0, 10, 10, 100 } }, 7, 1, 100, 7);
	      // x 3 holds 0 and stays I, so the basins never touch and no line forms; x 1, at −1,
	      // still joins basin 3.
	      assertArrayEquals(new int[] { 3, 3, 3, I, 7, 7, 7 }, row(watershed));
	  }

	  static BasinSpaceData basin(short[][] seeds, int label, int priority)
	  {
	      BasinSpaceData basin = new BasinSpaceData();
	      basin.BasinData = seeds;
	      basin.Label = label;
	      // A priority of 0 leaves SpaceData null; otherwise the five inner voxels get the
	      // priority and both ends get 0.
	      basin.SpaceData = priority == 0 ? null : new short[][] { { 0, (short)priority, (short)priority, (short)priority, (short)priority, (short)priority, 0 } };
	      basin.Width = 7;
	      basin.Height = 1;
	      basin.Depth = 1;
	      return basin;
	  }

	  @Test
	  void baysianProbabilityProcessFilterFloodsEachBasinByItsOwnPriorities()
	  {
	      short[][] seeds = { { 1, 0, 0, 0, 0, 0, 2 } };
	      WatershedGrayscaleMayer watershed = new WatershedGrayscaleMayer(6);
	      ArrayList<BasinSpaceData> basins = new ArrayList<BasinSpaceData>();
	      basins.add(basin(seeds, 1, 100));
	      basins.add(basin(seeds, 2, 100));
	      watershed.BaysianProbabilityProcessFilterBuffer(basins);
	      // Equal priorities split the row at x 3, as in the other filters.
	      assertArrayEquals(new int[] { 1, 1, 1, W, 2, 2, 2 }, row(watershed));
	      assertEquals(3, watershed.getLabelCount());
	      // basin 1 floods at 200 before basin 2 at 50
	      basins.set(0, basin(seeds, 1, 200));
	      basins.set(1, basin(seeds, 2, 50));
	      watershed.BaysianProbabilityProcessFilterBuffer(basins);
	      // Basin 1, at 200, reaches x 4 before basin 2, at 50, moves off its seed, so the two
	      // meet at x 5.
	      assertArrayEquals(new int[] { 1, 1, 1, 1, 1, W, 2 }, row(watershed));
	      // without priorities a basin keeps its seeds only
	      basins.set(0, basin(seeds, 1, 0));
	      basins.set(1, basin(seeds, 2, 0));
	      watershed.BaysianProbabilityProcessFilterBuffer(basins);
	      assertArrayEquals(new int[] { 1, I, I, I, I, I, 2 }, row(watershed));
	  }
}
