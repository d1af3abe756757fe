package algorithms.morph;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import app.ImageProcessor;

import java.awt.Image;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class MorphTest {

	  // 3 x 3 slices: a blob under the marker at (0, 0), a blob touching it by a corner at (2, 2)
	  static final short[] MASK = { 255, 0, 0, 0, 255, 0, 0, 0, 7 }, MARKER = { 1, 0, 0, 0, 0, 0, 0, 0, 0 };

	  @Test
	  void reconstructionKeepsOnlyTheBlobsConnectedToAMarker2d()
	  {
	      short[] mask = { 255, 255, 0, 0, 0, 0, 255, 0, 9 };
	      assertArrayEquals(new short[] { 255, 255, 0, 0, 0, 0, 0, 0, 0 }, new ImageReconstruct(4).reconstructBuffer(mask, MARKER, 3, 3));
	      // the corner joins the diagonal chain only with the full neighbourhood
	      assertArrayEquals(MASK, new ImageReconstruct(8).reconstructBuffer(MASK, MARKER, 3, 3));
	      assertArrayEquals(new short[] { 255, 0, 0, 0, 0, 0, 0, 0, 0 }, new ImageReconstruct(4).reconstructBuffer(MASK, MARKER, 3, 3));
	  }

	  @Test
	  void reconstructionKeepsOnlyTheBlobsConnectedToAMarker3d()
	  {
	      // slice 1 lies under the marker of slice 0; slice 2 touches slice 1 only along an edge
	      short[][] mask = { { 255, 0, 0, 0 }, { 255, 0, 0, 0 }, { 0, 255, 0, 0 } }, marker = { { 3, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 } };
	      assertArrayEquals(mask, new ImageReconstruct(26).reconstructBuffer(mask, marker, 2, 2, 3));
	      assertArrayEquals(new short[][] { { 255, 0, 0, 0 }, { 255, 0, 0, 0 }, { 0, 0, 0, 0 } }, new ImageReconstruct(6).reconstructBuffer(mask, marker, 2, 2, 3));
	  }

	  @Test
	  void imposedMarkersAreTheOnlyMinima()
	  {
	      // the minimum 3 in the middle is filled up to the ridge 9 + 1 on every way to the marker
	      short[][] data = { { 5, 9, 3, 9, 5 }, { 9, 9, 9, 9, 9 } }, marker = { { 255, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 } };
	      short[][] imposed = new ImposeMinimum(6).imposeMinimumBuffer(data, marker, 5, 1, 2, 255, 0);
	      assertArrayEquals(new short[][] { { 0, 10, 10, 10, 10 }, { 10, 10, 10, 10, 10 } }, imposed);
	      assertArrayEquals(new short[] { 5, 9, 3, 9, 5 }, data[0]);
	      assertArrayEquals(new short[][] { { 255, 255 } }, new ImposeMinimum(8).imposeMinimumBuffer(new short[][] { { 1, 2 } }, new short[][] { { 0, 0 } }, 2, 1, 1, 255, 0));
	  }

	  @Test
	  void imposedImagesHoldTheResultInEveryColourBand()
	  {
	      BufferedImage image = new BufferedImage(3, 1, BufferedImage.TYPE_INT_RGB), marker = new BufferedImage(3, 1, BufferedImage.TYPE_INT_RGB);
	      image.getRaster().setSamples(0, 0, 3, 1, 0, new int[] { 40, 200, 30 });
	      marker.getRaster().setSample(2, 0, 0, 255);
	      Image[] imposed = new ImposeMinimum(8).imposeMinimum(new Image[] { image }, new Image[] { marker });
	      for (int band = 0; band < 3; band++)
	          assertArrayEquals(new short[] { 201, 201, 0 }, ImageProcessor.getImageDataShort(imposed[0])[band]);
	      assertArrayEquals(new short[] { 201, 201, 0 }, ImageProcessor.getImageDataShort(new ImposeMinimum(8).imposeMinimum(image, marker))[2]);
	  }
}
