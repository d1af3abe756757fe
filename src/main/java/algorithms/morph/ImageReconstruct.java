package algorithms.morph;

import java.util.ArrayDeque;

/**
 * Reconstruction of a mask from a marker: the mask pixels connected through mask pixels to a
 * pixel where both mask and marker are set keep their mask value, the rest becomes 0.
 */
public class ImageReconstruct {

	  private boolean _fullNeighbours;

	  // (x, y, z) offsets: the first 6 triples are the face neighbours, all 26 the full neighbourhood
	  private static final int[] NEIGHBOR_3D_LOCATIONS =
	  {
	      0, 0, -1, -1, 0, 0, 0, -1, 0, 0, 0, 1, 1, 0, 0, 0, 1, 0,
	      -1, -1, -1, 0, -1, -1, 1, -1, -1, -1, 0, -1, 1, 0, -1, -1, 1, -1, 0, 1, -1, 1, 1, -1,
	      -1, -1, 0, 1, -1, 0, -1, 1, 0, 1, 1, 0,
	      -1, -1, 1, 0, -1, 1, 1, -1, 1, -1, 0, 1, 1, 0, 1, -1, 1, 1, 0, 1, 1, 1, 1, 1
	  };

	  /**
	   * 8 and 26 select the full neighbourhood, any other value the face neighbours only.
	   */
	  public ImageReconstruct(int numberOfNeighbours)
	  {
	      _fullNeighbours = (numberOfNeighbours == 8 || numberOfNeighbours == 26);
	  }

	  public short[] reconstructBuffer(short[] mask, short[] marker, int width, int height)
	  {
	      return reconstructBuffer(new short[][] { mask }, new short[][] { marker }, width, height, 1)[0];
	  }

	  /**
	   * Any non-zero marker value counts. The inputs are not changed.
	   */
	  public short[][] reconstructBuffer(short[][] mask, short[][] marker, int width, int height, int depth)
	  {
	      int plane = width * height;
	      short[][] result = new short[depth][plane];
	      ArrayDeque<Integer> points = new ArrayDeque<Integer>();
	      for (int z = 0; z < depth; z++)
	      {
	          for (int i = 0; i < plane; i++)
	          {
	              if (mask[z][i] != 0 && marker[z][i] != 0)
	              {
	                  result[z][i] = mask[z][i];
	                  points.add(z * plane + i);
	              }
	          }
	      }
	      // grow the kept regions through the mask
	      while (!points.isEmpty())
	      {
	          int p = points.poll();
	          for (int ngbrIndex = 0; ngbrIndex < (_fullNeighbours ? 26 : 6); ngbrIndex++)
	          {
	              int q = neighbour(p, ngbrIndex, width, height, depth);
	              if (q >= 0 && mask[q / plane][q % plane] != 0 && result[q / plane][q % plane] == 0)
	              {
	                  result[q / plane][q % plane] = mask[q / plane][q % plane];
	                  points.add(q);
	              }
	          }
	      }
	      return result;
	  }

	  /**
	   * The voxel z * width * height + y * width + x of p moved by neighbour ngbrIndex, or -1
	   * outside the volume. Neighbours 0..5 are the face neighbours, 0..25 the full neighbourhood.
	   */
	  public static int neighbour(int p, int ngbrIndex, int width, int height, int depth)
	  {
	      int x = p % width + NEIGHBOR_3D_LOCATIONS[3 * ngbrIndex];
	      int y = p / width % height + NEIGHBOR_3D_LOCATIONS[3 * ngbrIndex + 1];
	      int z = p / (width * height) + NEIGHBOR_3D_LOCATIONS[3 * ngbrIndex + 2];
	      if (x < 0 || y < 0 || z < 0 || x >= width || y >= height || z >= depth)
	          return -1;
	      return (z * height + y) * width + x;
	  }
}
