package algorithms.morph;

import app.ImageProcessor;

import java.awt.Image;
import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Minima imposition: the marker regions become the only regional minima. Every other voxel gets
 * the lowest level at which a path of min(value + 1, maxValue) reaches it from a marker.
 */
public class ImposeMinimum {

	  private boolean _fullNeighbours;

	  /**
	   * 8 and 26 select the full neighbourhood, any other value the face neighbours only.
	   */
	  public ImposeMinimum(int numberOfNeighbours)
	  {
	      _fullNeighbours = (numberOfNeighbours == 8 || numberOfNeighbours == 26);
	  }

	  /**
	   * Imposes band 0 of the marker (non-zero) as minima on band 0 of the image, with 255 and 0.
	   * The result is in every band but alpha.
	   */
	  public Image imposeMinimum(Image image, Image marker)
	  {
	      return imposeMinimum(new Image[] { image }, new Image[] { marker })[0];
	  }

	  /**
	   * The same over the stack as one volume, one result image per slice.
	   */
	  public Image[] imposeMinimum(Image[] images, Image[] markers)
	  {
	      int width = ImageProcessor.getWidth(images[0]);
	      int height = ImageProcessor.getHeight(images[0]);
	      short[][][] bands = new short[images.length][][];
	      short[][] data = new short[images.length][];
	      short[][] marker = new short[images.length][];
	      for (int z = 0; z < images.length; z++)
	      {
	          bands[z] = ImageProcessor.getImageDataShort(images[z]);
	          data[z] = bands[z][0];
	          marker[z] = ImageProcessor.getImageDataShort(markers[z])[0];
	      }
	      short[][] imposed = imposeMinimumBuffer(data, marker, width, height, images.length, 255, 0);
	      Image[] result = new Image[images.length];
	      for (int z = 0; z < images.length; z++)
	      {
	          for (int band = 0; band < bands[z].length; band++)
	          {
	              // exclude alpha band
	              if (band != 3)
	                  System.arraycopy(imposed[z], 0, bands[z][band], 0, bands[z][band].length);
	          }
	          result[z] = ImageProcessor.generateImageFromShortData(ImageProcessor.isDataBytes(images[z]), ImageProcessor.getColorModel(images[z]), width, height, bands[z]);
	      }
	      return result;
	  }

	  /**
	   * Reconstruction by erosion from the markers, flooded level by level from minValue up. A
	   * volume without markers is maxValue everywhere. The inputs are not changed.
	   */
	  public short[][] imposeMinimumBuffer(short[][] data, short[][] marker, int width, int height, int depth, int maxValue, int minValue)
	  {
	      int plane = width * height;
	      short[][] result = new short[depth][plane];
	      boolean[][] done = new boolean[depth][plane];
	      ArrayList<ArrayDeque<Integer>> levels = new ArrayList<ArrayDeque<Integer>>();
	      for (int level = minValue; level <= maxValue; level++)
	          levels.add(new ArrayDeque<Integer>());
	      for (int z = 0; z < depth; z++)
	      {
	          for (int i = 0; i < plane; i++)
	          {
	              result[z][i] = (short)maxValue;
	              if (marker[z][i] != 0)
	              {
	                  result[z][i] = (short)minValue;
	                  done[z][i] = true;
	                  levels.get(0).add(z * plane + i);
	              }
	          }
	      }
	      for (int level = minValue; level <= maxValue; level++)
	      {
	          ArrayDeque<Integer> queue = levels.get(level - minValue);
	          while (!queue.isEmpty())
	          {
	              int p = queue.poll();
	              for (int ngbrIndex = 0; ngbrIndex < (_fullNeighbours ? 26 : 6); ngbrIndex++)
	              {
	                  int q = ImageReconstruct.neighbour(p, ngbrIndex, width, height, depth);
	                  if (q >= 0 && !done[q / plane][q % plane])
	                  {
	                      // the first level that reaches a voxel is its lowest
	                      int value = Math.max(level, Math.min(data[q / plane][q % plane] + 1, maxValue));
	                      result[q / plane][q % plane] = (short)value;
	                      done[q / plane][q % plane] = true;
	                      levels.get(value - minValue).add(q);
	                  }
	              }
	          }
	      }
	      return result;
	  }
}
