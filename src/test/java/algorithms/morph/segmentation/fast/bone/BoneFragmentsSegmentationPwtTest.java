/*
 * JUnit 5 tests run BoneFragmentsSegmentationPwt on the CtStack phantom. They check fragment
 * labels, the markers it finds, labelling from caller-supplied markers, marker distances and the
 * text-file entry point. RunGetMarkers and RunFromMarkers work as a pair: the markers returned by
 * one can be reordered and handed to the other. Labels come back as a list of BoneLabel entries,
 * each holding a position, which the label helper scans.
 */
package algorithms.morph.segmentation.fast.bone;

import static algorithms.morph.segmentation.CtStack.HEIGHT;
import static algorithms.morph.segmentation.CtStack.WIDTH;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import algorithms.morph.segmentation.CtStack;

import java.awt.Image;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.jogamp.vecmath.Point3i;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BoneFragmentsSegmentationPwtTest {

	  @TempDir
	  Path dir;

	  // the label at (x, y) of slice z, 0 where the result holds none
	  static int label(BonePWTResult result, int x, int y, int z)
	  {
	      // A linear scan that matches the full Point3i (x, y, z); a voxel with no entry reads as
	      // 0, so background and a missing label look the same.
	      for (BoneLabel label : result.Labels)
	          if (label.Position.equals(new Point3i(x, y, z)))
	              return label.Label;
	      return 0;
	  }

	  @Test
	  void runLabelsTheTwoBlocks() throws Exception
	  {
	      // Block A, core and wall, must be fragment 1 and block B fragment 2, both read on the
	      // middle slice.
	      BonePWTResult result = new BoneFragmentsSegmentationPwt().Run(CtStack.twoFragments(3), CtStack.infos(3), false);
	      assertEquals(2, result.NumberOfFragments);
	      assertEquals(72, result.MappedBoneThreshold);
	      assertEquals(1, label(result, 12, 12, 1));
	      assertEquals(1, label(result, 3, 3, 1));
	      assertEquals(2, label(result, 36, 12, 1));
	      assertEquals(0, label(result, 0, 0, 1));
	  }

	  @Test
	  void runGetMarkersFindsTheWallsAndDropsSmallOnes() throws Exception
	  {
	      // wall B stands on the first slice only: 300 voxels against the 900 of wall A
	      Image[] images = CtStack.twoFragments(3);
	      // Slices 1 and 2 keep only x < 22, so block B and the bridge vanish there. Wall A holds
	      // 20 × 20 − 10 × 10 = 300 voxels per slice, 900 over three slices; wall B exists only on
	      // slice 0.
	      images[1] = images[2] = CtStack.slice(WIDTH, HEIGHT, (x, y) -> x < 22 ? CtStack.hu(x, y) : 0);
	      BoneFragmentsSegmentationPwt pwt = new BoneFragmentsSegmentationPwt();
	      Vector<Vector<Point3i>> markers = pwt.RunGetMarkers(images, CtStack.infos(3), false);
	      assertEquals(2, markers.size());
	      assertEquals(900, markers.get(0).size());
	      assertEquals(300, markers.get(1).size());
	      // A minimum of 301 sits just above wall B's 300 voxels, so only wall A's marker remains.
	      pwt.setMinMarkerSize(301);
	      markers = pwt.RunGetMarkers(images, CtStack.infos(3), false);
	      assertEquals(1, markers.size());
	      assertEquals(900, markers.get(0).size());
	  }

	  @Test
	  void runFromMarkersLabelsInTheMarkersOrder() throws Exception
	  {
	      BoneFragmentsSegmentationPwt pwt = new BoneFragmentsSegmentationPwt();
	      Vector<Vector<Point3i>> markers = pwt.RunGetMarkers(CtStack.twoFragments(3), CtStack.infos(3), false);
	      // Moving the first marker to the end swaps their order, and the labels follow: block A's
	      // core gets 2 and block B's core 1.
	      markers.add(markers.remove(0));
	      BonePWTResult result = pwt.RunFromMarkers(CtStack.twoFragments(3), CtStack.infos(3), false, markers);
	      assertEquals(2, result.NumberOfFragments);
	      assertEquals(2, label(result, 12, 12, 1));
	      assertEquals(1, label(result, 36, 12, 1));
	  }

	  @Test
	  void markerDistancesReachCandidatesFromAMarkerOutsideTheirBox()
	  {
	      // candidates at x 5 and 6 of a row, the marker at x 0
	      CandidatebonePoints candidates = new CandidatebonePoints();
	      for (int x = 5; x < 7; x++)
	      {
	          BonePoint point = new BonePoint();
	          point.Position = new Point3i(x, 0, 0);
	          point.DistanceToMarkers = new double[1];
	          candidates.AddPoint(point);
	      }
	      Vector<Vector<Point3i>> markers = new Vector<Vector<Point3i>>(List.of(new Vector<Point3i>(List.of(new Point3i(0, 0, 0)))));
	      // The marker at x 0 lies left of the candidates at x 5 and 6, and the 8 × 1 slice is all
	      // zero; the expected distances are the straight offsets along the row.
	      new BoneFragmentsSegmentationPwt().ComputeDistanceBonePointsToMarkers(candidates, markers, new short[1][8], 8, 1);
	      assertEquals(5, candidates.GetPoint(0).DistanceToMarkers[0]);
	      assertEquals(6, candidates.GetPoint(1).DistanceToMarkers[0]);
	  }

	  @Test
	  void run2dTestWritesALabelFile() throws Exception
	  {
	      short[] values = CtStack.buffer(1)[0];
	      List<String> lines = new ArrayList<String>(List.of("" + WIDTH, "" + HEIGHT));
	      for (short value : values)
	          lines.add("" + value);
	      // The input uses the text layout: width, then height, then the 1152 values of
	      // CtStack.buffer.
	      File image = Files.write(dir.resolve("image.txt"), lines).toFile(), out = dir.resolve("labels.txt").toFile();
	      new BoneFragmentsSegmentationPwt().Run2dTest(image.getPath(), out.getPath(), 101, 72, 100);
	      List<String> labels = Files.readAllLines(out.toPath());
	      assertEquals(lines.size(), labels.size());
	      assertEquals("0", labels.get(2));
	      assertEquals("1", labels.get(2 + 12 * WIDTH + 12));
	      assertEquals("2", labels.get(2 + 12 * WIDTH + 36));
	      out.delete();
	      // Keeping 12 lines leaves the header and only 10 values; the output was deleted first,
	      // so its absence shows that nothing was written for the short file.
	      Files.write(image.toPath(), lines.subList(0, 12));
	      new BoneFragmentsSegmentationPwt().Run2dTest(image.getPath(), out.getPath(), 101, 72, 100);
	      assertFalse(out.exists());
	  }
}
