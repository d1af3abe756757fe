package algorithms.morph;

import java.util.ArrayDeque;

/**
 * Reconstruction of a mask from a marker: the mask pixels connected through mask pixels to a
 * pixel where both mask and marker are set keep their mask value, the rest becomes 0.
 */
public class ImageReconstruct {

	  private boolean _fullNeighbours;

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
	          int x = p % width, y = p % plane / width, z = p / plane;
	          for (int dz = -1; dz <= 1; dz++)
	          {
	              for (int dy = -1; dy <= 1; dy++)
	              {
	                  for (int dx = -1; dx <= 1; dx++)
	                  {
	                      int addX = x + dx, addY = y + dy, addZ = z + dz;
	                      if ((_fullNeighbours || Math.abs(dx) + Math.abs(dy) + Math.abs(dz) == 1)
	                          && addX >= 0 && addY >= 0 && addZ >= 0 && addX < width && addY < height && addZ < depth
	                          && mask[addZ][addY * width + addX] != 0 && result[addZ][addY * width + addX] == 0)
	                      {
	                          result[addZ][addY * width + addX] = mask[addZ][addY * width + addX];
	                          points.add(addZ * plane + addY * width + addX);
	                      }
	                  }
	              }
	          }
	      }
	      return result;
	  }
}
