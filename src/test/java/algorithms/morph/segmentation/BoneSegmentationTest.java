/*
 * JUnit 5 tests run BoneSegmentation, and once BoneFragmentsSegmentationPwt, over the CtStack
 * phantom: two bone blocks joined by a thin trabecular bridge. They check thresholds, masks,
 * watershed labels and text label files. The static helpers read results back: label picks the
 * middle slice of a WatershedResult indexed [z][y][x], at turns (x, y) into a row-major index of
 * WIDTH, and band takes one band of an image as shorts through ImageProcessor. The probe pixels
 * WALL_A, WALL_B, CORE_A, CORE_B and OUTSIDE sit in the cortical walls, trabecular cores and
 * background of that phantom. Every test builds its own BoneSegmentation, so no state carries
 * between tests.
 */
package algorithms.morph.segmentation;

import static algorithms.morph.segmentation.CtStack.HEIGHT;
import static algorithms.morph.segmentation.CtStack.WIDTH;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import algorithms.morph.segmentation.watershed.WatershedCommon;
import algorithms.morph.segmentation.watershed.WatershedPixel;

import app.ImageProcessor;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.jogamp.vecmath.Point3i;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BoneSegmentationTest {

	  /**
	   * JUnit fills this field with a new temporary directory for each test; the label-file tests
	   * write their input and output files there.
	   */
	  @TempDir
	  Path dir;

	  // a pixel of wall A, of wall B, of core A, of core B and of the background
	  static final int[] WALL_A = { 3, 3 }, WALL_B = { 44, 3 }, CORE_A = { 12, 12 }, CORE_B = { 36, 12 }, OUTSIDE = { 0, 0 };

	  /**
	   * Reads the slice at index length / 2, which is slice 1 for the three-slice stacks; at holds
	   * {x, y}, so it indexes [y] with at[1] and [x] with at[0].
	   */
	  static int label(BoneFragmentsSegmentationResult result, int[] at)
	  {
	      return result.WatershedResult[result.WatershedResult.length / 2][at[1]][at[0]].Label;
	  }

	  /**
	   * A label below 1 counts as no fragment, so the background probe may hold any such value;
	   * the two walls must be distinct fragments.
	   */
	  static void assertTwoFragments(BoneFragmentsSegmentationResult result)
	  {
	      assertEquals(2, result.NumberOfFragments);
	      assertTrue(label(result, WALL_A) >= 1 && label(result, WALL_B) >= 1);
	      assertTrue(label(result, WALL_A) != label(result, WALL_B));
	      assertTrue(label(result, OUTSIDE) < 1);
	  }

	  /**
	   * The cores are trabecular, below the cortical threshold, so this checks that flooding
	   * carries each wall's label inward across its core.
	   */
	  static void assertCoresWithTheirWalls(BoneFragmentsSegmentationResult result)
	  {
	      assertEquals(label(result, WALL_A), label(result, CORE_A));
	      assertEquals(label(result, WALL_B), label(result, CORE_B));
	  }

	  static short[] band(Image image, int band)
	  {
	      return ImageProcessor.getImageDataShort(image)[band];
	  }

	  /**
	   * Row-major index into a slice 48 wide: (12, 12) gives 12 × 48 + 12 = 588.
	   */
	  static int at(int x, int y)
	  {
	      return y * WIDTH + x;
	  }

	  @Test
	  void boneSegmentationSeparatesTheWallsByAWatershedLine() throws Exception
	  {
	      // The result holds one entry per pixel, keyed by the text "x,y", so 48 × 24 = 1152
	      // entries are expected.
	      Hashtable<String, WatershedPixel> basins = new BoneSegmentation().BoneSegmentation(CtStack.twoFragments(1)[0], CtStack.info());
	      assertEquals(WIDTH * HEIGHT, basins.size());
	      int a = basins.get("3,3").Label, b = basins.get("44,3").Label;
	      assertTrue(a >= 1 && b >= 1 && a != b);
	      boolean line = false;
	      // Row 11 crosses the bridge (x 22..25, rows 10..13); each bridge pixel must belong to
	      // one of the two wall basins or lie on the watershed line, and at least one must lie on
	      // the line.
	      for (int x = 22; x < 26; x++)
	      {
	          int bridge = basins.get(x + ",11").Label;
	          assertTrue(bridge == a || bridge == b || bridge == WatershedCommon.WSHED);
	          line |= bridge == WatershedCommon.WSHED;
	      }
	      assertTrue(line);
	  }

	  @Test
	  void boneSegmentationTestImageCutsTheBridgeInTheColourBands() throws Exception
	  {
	      Image mask = new BoneSegmentation().BoneSegmentationTestImage(CtStack.twoFragments(1)[0], CtStack.info());
	      short[] kept = band(mask, 0);
	      assertEquals(255, kept[at(12, 12)]);
	      assertEquals(255, kept[at(36, 12)]);
	      // Each of the three bands is checked on its own, so a cut drawn in only one band would
	      // fail.
	      for (int b = 0; b < 3; b++)
	      {
	          boolean cut = false;
	          for (int x = 22; x < 26; x++)
	              cut |= band(mask, b)[at(x, 11)] == 0;
	          assertTrue(cut);
	          assertEquals(255, band(mask, b)[at(12, 12)]);
	      }
	  }

	  @Test
	  void boneSegmentationTestImagesImposeTheCorticalAsMinima() throws Exception
	  {
	      // Two slices with two infos give two imposed images; slice 1 is checked so that the
	      // result is not tied to the first slice.
	      Image[] imposed = new BoneSegmentation().boneSegmentationTestImage(CtStack.twoFragments(2), CtStack.infos(2));
	      assertEquals(2, imposed.length);
	      short[] data = band(imposed[1], 0);
	      // Band 0 must be 0 exactly on the cortical voxels (1200) and nonzero everywhere else, so
	      // the walls are the only zero regions of the imposed image.
	      for (int y = 0; y < HEIGHT; y++)
	          for (int x = 0; x < WIDTH; x++)
	              assertEquals(CtStack.hu(x, y) == 1200, data[at(x, y)] == 0);
	  }

	  @Test
	  void convertMedicalShortImageTo255MapsTheSixteenBitRange() throws Exception
	  {
	      // A 3 × 1 16-bit slice whose samples are then overwritten with the raw values 0, 32768
	      // and 65535, bypassing the rescale in CtStack.slice.
	      BufferedImage image = CtStack.slice(3, 1, (x, y) -> 0);
	      image.getRaster().setSamples(0, 0, 3, 1, 0, new int[] { 0, 32768, 65535 });
	      // Both classes must agree on every band: 0..65535 goes to 0..255, and 32768 × 255 /
	      // 65535 ≈ 127.5 is expected as 127.
	      for (Image converted : new Image[] { new BoneSegmentation().convertMedicalShortImageTo255(image),
	          new algorithms.morph.segmentation.fast.bone.BoneFragmentsSegmentationPwt().convertMedicalShortImageTo255(image) })
	      {
	          for (int b = 0; b < 3; b++)
	              assertArrayEquals(new short[] { 0, 127, 255 }, band(converted, b));
	      }
	  }

	  @Test
	  void convertMedicalShortImageTo255ScaledAveragesTheCells() throws Exception
	  {
	      BufferedImage image = CtStack.slice(4, 2, (x, y) -> 0);
	      image.getRaster().setSamples(0, 0, 4, 2, 0, new int[] { 65535, 0, 65535, 65535, 65535, 0, 65535, 65535 });
	      // The output is 2 × 1, so each value covers a 2 × 2 cell. The left cell holds 65535, 0,
	      // 65535 and 0, averaging 32767.5, which shows as 127; the right cell is all 65535 and
	      // stays 255.
	      Image scaled = new BoneSegmentation().convertMedicalShortImageTo255_Scaled(image, 2, 1);
	      assertEquals(2, ImageProcessor.getWidth(scaled));
	      assertArrayEquals(new short[] { 127, 255 }, band(scaled, 0));
	  }

	  @Test
	  void boneSegmentationImageDropsBoneWithoutCortical() throws Exception
	  {
	      // block B without its wall and without the bridge
	      Image slice = CtStack.slice(WIDTH, HEIGHT, (x, y) -> x < 22 ? CtStack.hu(x, y) : (x >= 26 && CtStack.hu(x, y) > 0) ? 300 : 0);
	      BoneSegmentationResult result = new BoneSegmentation().BoneSegmentationImage(slice, CtStack.info());
	      assertEquals(72, result.MappedBoneThreshold);
	      assertEquals(101, result.MappedCorticalThreshold);
	      // Block B's core (36, 12) passes the bone threshold and is a candidate, but block B has
	      // no cortical voxel, so it is missing from Bones while block A's core is kept.
	      assertEquals(255, band(result.CandidateBones[0], 0)[at(36, 12)]);
	      assertEquals(0, band(result.Bones[0], 0)[at(36, 12)]);
	      assertEquals(255, band(result.Bones[0], 0)[at(12, 12)]);
	      // Here the wall voxel (3, 3) is cortical; in the stack call of the next test the 5 × 5
	      // minimum removes it.
	      assertEquals(255, band(result.Cortical[0], 0)[at(3, 3)]);
	      assertEquals(0, band(result.Cortical[0], 0)[at(12, 12)]);
	  }

	  @Test
	  void boneSegmentationImagesThresholdTheFilteredSlices() throws Exception
	  {
	      BoneSegmentationResult result = new BoneSegmentation().BoneSegmentationImage(CtStack.twoFragments(2), CtStack.infos(2));
	      assertEquals(2, result.Bones.length);
	      short[] candidate = band(result.CandidateBones[1], 0), bones = band(result.Bones[1], 0);
	      // the 5 x 5 minimum erodes the walls by two voxels and removes the bridge
	      assertEquals(0, candidate[at(3, 3)]);
	      // (4, 12) lies two voxels inside the wall that starts at x 2, so its window reaches no
	      // further left than x 2 and stays in bone.
	      assertEquals(255, candidate[at(4, 12)]);
	      assertEquals(0, candidate[at(23, 11)]);
	      // Cortical survives only where the whole 5 × 5 window lies in the wall. At (4, 12) the
	      // window spans x 2..6, all wall; at (5, 12) it reaches x 7 in the core, so that voxel
	      // falls below the cortical threshold.
	      assertEquals(255, band(result.Cortical[1], 0)[at(4, 12)]);
	      assertEquals(0, band(result.Cortical[1], 0)[at(5, 12)]);
	      assertEquals(255, bones[at(12, 12)]);
	      // Bones must be a subset of the candidates: no voxel is bone without also being a
	      // candidate.
	      for (int p = 0; p < bones.length; p++)
	          assertTrue(bones[p] == 0 || candidate[p] != 0);
	  }

	  @Test
	  void boneFragmentsSegmentationImageFloodsTwoFragments() throws Exception
	  {
	      // Besides the labels, the result keeps per-slice CandidateBones, Cortical, Bones and
	      // Imposed images. The imposed slice must be 0 on the wall voxel (3, 3).
	      BoneFragmentsSegmentationResult result = new BoneSegmentation().boneFragmentsSegmentationImage(CtStack.twoFragments(3), CtStack.infos(3), true);
	      assertTwoFragments(result);
	      assertCoresWithTheirWalls(result);
	      assertNotNull(result.CandidateBones[2]);
	      assertNotNull(result.Cortical[2]);
	      assertNotNull(result.Bones[2]);
	      assertEquals(0, band(result.Imposed[2], 0)[at(3, 3)]);
	  }

	  @Test
	  void boneFragmentsSegmentationImageFloodsFromTheCallersMarkers() throws Exception
	  {
	      // The caller supplies both 255 masks: the region is every nonzero voxel, bridge
	      // included, and the markers are the cortical voxels. Flooding from them must still give
	      // two fragments, each core joined to its wall.
	      short[][] region = CtStack.volume(3, (x, y) -> CtStack.hu(x, y) > 0 ? 255 : 0);
	      short[][] markers = CtStack.volume(3, (x, y) -> CtStack.hu(x, y) == 1200 ? 255 : 0);
	      BoneFragmentsSegmentationResult result = new BoneSegmentation().boneFragmentsSegmentationImage(CtStack.twoFragments(3), CtStack.infos(3), region, markers, false);
	      assertTwoFragments(result);
	      assertCoresWithTheirWalls(result);
	  }

	  @Test
	  void boneFragmentsSegmentationImageDistanceProbabilityFloodsTwoFragments() throws Exception
	  {
	      // This variant also returns one Distance entry for each of the three slices.
	      BoneFragmentsSegmentationResult result = new BoneSegmentation().boneFragmentsSegmentationImageDistanceProbability(CtStack.twoFragments(3), CtStack.infos(3), true);
	      assertTwoFragments(result);
	      assertCoresWithTheirWalls(result);
	      assertEquals(3, result.Distance.length);
	      assertNotNull(result.Distance[1]);
	  }

	  @Test
	  void baysianProbabilityGivesEachCoreItsWallsLabel() throws Exception
	  {
	      BoneFragmentsSegmentationResult result = new BoneSegmentation().boneFragmentsSegmentationImageBaysianProbability(CtStack.twoFragments(3), CtStack.infos(3), false);
	      assertTwoFragments(result);
	      assertCoresWithTheirWalls(result);
	  }

	  @Test
	  void mappingTableFillsTheGapsAndExtendsTheEnds() throws Exception
	  {
	      // bone 10, cortical 20; voxels of values 11, 13, 15 and 17 with intensities 2, 6, 4 and 9
	      ArrayList<double[][]> intensities = new ArrayList<double[][]>(List.of(new double[1][4], new double[][] { { 2, 6, 4, 9 } }));
	      // GenerateMappingTable is private, so it is found by its full parameter list and made
	      // accessible; invoke wraps anything it throws in an InvocationTargetException.
	      Method generate = BoneSegmentation.class.getDeclaredMethod("GenerateMappingTable", ArrayList.class, int.class, int.class, int.class,
	          short[][].class, short[][].class, short[][].class, int.class, int.class, short[][].class, int.class);
	      generate.setAccessible(true);
	      double[] table = (double[])generate.invoke(new BoneSegmentation(), intensities, 4, 1, 1, new short[][] { { 11, 13, 15, 17 } },
	          new short[][] { { 255, 255, 255, 255 } }, new short[1][4], 10, 20, null, 0);
	      // The first list entry is all zero, and the table follows the second one. Known entries
	      // sit at 11, 13, 15 and 17, and gaps fill linearly: 14 lies between 6 and 4, giving 5.
	      // Below 11 the first slope, (6 − 2) / 2 = 2, reaches 0 at 10; above 17 the last slope,
	      // (9 − 4) / 2 = 2.5, gives 11.5 and 14 at 18 and 19.
	      assertArrayEquals(new double[] { 0, 2, 4, 6, 5, 4, 6.5, 9, 11.5, 14 }, Arrays.copyOfRange(table, 10, 20));
	  }

	  @Test
	  void baysianProbabilityDistanceGivesEachCoreItsWallsLabel() throws Exception
	  {
	      BoneFragmentsSegmentationResult result = new BoneSegmentation().boneFragmentsSegmentationImageBaysianProbabilityDistance(CtStack.twoFragments(3), CtStack.infos(3), false);
	      assertTwoFragments(result);
	      assertCoresWithTheirWalls(result);
	  }

	  @Test
	  void baysianProbabilityDistanceCortexOnlyLabelsTheWallsOnly() throws Exception
	  {
	      // The cortex-only variant labels the walls but leaves both cores below 1.
	      BoneFragmentsSegmentationResult result = new BoneSegmentation().boneFragmentsSegmentationImageBaysianProbabilityDistanceCortexOnly(CtStack.twoFragments(3), CtStack.infos(3), false);
	      assertTwoFragments(result);
	      assertTrue(label(result, CORE_A) < 1 && label(result, CORE_B) < 1);
	  }

	  @Test
	  void baysianProbabilityDistanceFromCortexKeepsTheCallersLabels() throws Exception
	  {
	      // Wall voxels left of x 24 carry label 1 and those right of it label 2, with the count 2
	      // passed alongside; the result must keep these numbers unchanged.
	      short[][] walls = CtStack.volume(3, (x, y) -> CtStack.hu(x, y) == 1200 ? (x < 24 ? 1 : 2) : 0);
	      BoneFragmentsSegmentationResult result = new BoneSegmentation().boneFragmentsSegmentationImageBaysianProbabilityDistanceFromCortex(CtStack.twoFragments(3), CtStack.infos(3), walls, 2, false);
	      assertTwoFragments(result);
	      assertEquals(1, label(result, WALL_A));
	      assertEquals(2, label(result, WALL_B));
	      assertCoresWithTheirWalls(result);
	  }

	  @Test
	  void baysianProbabilityDistanceBufferTakesRawBuffers() throws Exception
	  {
	      BoneSegmentation segmentation = new BoneSegmentation();
	      // The input is CtStack.buffer, already on the 0..255 scale, and 101 and 72 equal the
	      // default mapped cortical and bone thresholds; a null buffer must give back null.
	      BoneFragmentsSegmentationResult result = segmentation.boneFragmentsSegmentationImageBaysianProbabilityDistanceBuffer(CtStack.buffer(3), WIDTH, HEIGHT, 101, 72, 300, false);
	      assertTwoFragments(result);
	      assertCoresWithTheirWalls(result);
	      assertNull(segmentation.boneFragmentsSegmentationImageBaysianProbabilityDistanceBuffer(null, WIDTH, HEIGHT, 101, 72, 300, false));
	  }

	  /**
	   * Writes the text layout read by the file entry points: width, then height, then one value
	   * per line in row-major order. A count below 1152 gives a short file.
	   */
	  static File textImage(Path dir, short[] values, int count) throws Exception
	  {
	      List<String> lines = new ArrayList<String>(List.of("" + WIDTH, "" + HEIGHT));
	      for (int p = 0; p < count; p++)
	          lines.add("" + values[p]);
	      return Files.write(dir.resolve("image.txt"), lines).toFile();
	  }

	  /**
	   * Checks a label file: the layout of the input and labels 1 and 2 on the two walls.
	   */
	  static void assertLabelFile(File out) throws Exception
	  {
	      List<String> lines = Files.readAllLines(out.toPath());
	      assertEquals(2 + WIDTH * HEIGHT, lines.size());
	      assertEquals("" + WIDTH, lines.get(0));
	      int a = Integer.parseInt(lines.get(2 + at(3, 3))), b = Integer.parseInt(lines.get(2 + at(44, 3)));
	      assertTrue(a >= 1 && b >= 1 && a != b);
	      assertEquals("0", lines.get(2));
	  }

	  @Test
	  void baysianProbabilityDistanceBufferTestWritesALabelFile() throws Exception
	  {
	      short[] values = CtStack.buffer(1)[0];
	      File out = dir.resolve("labels.txt").toFile();
	      new BoneSegmentation().boneFragmentsSegmentationImageBaysianProbabilityDistanceBufferTest(textImage(dir, values, values.length).getPath(), out.getPath(), 101, 72, 100);
	      assertLabelFile(out);
	      out.delete();
	      // With only 10 of the 1152 values, the call must not create the output file; the earlier
	      // delete is what makes this check meaningful.
	      new BoneSegmentation().boneFragmentsSegmentationImageBaysianProbabilityDistanceBufferTest(textImage(dir, values, 10).getPath(), out.getPath(), 101, 72, 100);
	      assertFalse(out.exists());
	  }

	  @Test
	  void divideImagesIntoBlocksAveragesEachBlock() throws Exception
	  {
	      // left half soft tissue (0), right half cortical (1200), split into two blocks
	      Image[] images = CtStack.slices(2, (x, y) -> x < WIDTH / 2 ? 0 : 1200);
	      // The two slices are split in x only. Each block covers 24 columns × 24 rows × 2 slices
	      // = 1152 voxels: all 0 on the left, all 1200 on the right.
	      ImageBlocks blocks = BoneSegmentation.divideImagesIntoBlocks(images, CtStack.infos(2), 2, 1, 1, 300);
	      ImageBlock left = blocks.Blocks[0][0][0], right = blocks.Blocks[1][0][0];
	      assertEquals(0, left.BonePixelsCount);
	      assertEquals(2 * WIDTH * HEIGHT / 2, left.NonBonePixelsCount);
	      assertEquals(0, left.Average, 1);
	      assertEquals(WIDTH * HEIGHT, right.BonePixelsCount);
	      assertEquals(1200, right.BoneAverage, 1);
	      assertEquals(WIDTH / 2, right.minCornerX);
	      // Every bone voxel in the stack is 1200, so the bone average over the whole stack is
	      // 1200 as well.
	      assertEquals(1200, blocks.BoneAverage, 1);
	  }

	  @Test
	  void segmentSoftTissueImagesMarksTheRangeAndClearsBone() throws Exception
	  {
	      Image[] images = CtStack.twoFragments(1);
	      // The range is 200..1100, with one point at (12, 12) of slice 0. Background 0 and wall
	      // 1200 fall outside the range and read 0. Core voxel (13, 12), at 300, is marked 1, yet
	      // (12, 12), with the same 300, is 0 because it is the voxel named by the point.
	      char[][] soft = BoneSegmentation.segmentSoftTissueImages(images, CtStack.infos(1), 200, 1100, new Point3i[][] { { new Point3i(12, 12, 0) } });
	      assertEquals(0, soft[0][at(0, 0)]);
	      assertEquals(1, soft[0][at(13, 12)]);
	      assertEquals(0, soft[0][at(12, 12)]);
	      assertEquals(0, soft[0][at(3, 3)]);
	  }

	  @Test
	  void neighbourCountsAndThresholdsAreChecked() throws Exception
	  {
	      // A count of five is refused at construction and six is accepted; the test also expects
	      // setting six on an existing instance to throw.
	      assertThrows(Exception.class, () -> new BoneSegmentation(5));
	      BoneSegmentation segmentation = new BoneSegmentation(6);
	      assertThrows(Exception.class, () -> segmentation.setNumberOfNeighbours(6));
	      // A bone threshold of 300 maps to 82 on the 0..255 scale, in place of the default 72; 82
	      // is also the value CtStack gives trabecular bone.
	      segmentation.setBoneThreshold(300);
	      assertEquals(82, segmentation.BoneSegmentationImage(CtStack.twoFragments(1)[0], CtStack.info()).MappedBoneThreshold);
	  }
}
