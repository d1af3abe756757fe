package algorithms.morph.segmentation;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.function.IntBinaryOperator;

import loaders.FileInfo;

/**
 * Made-up CT input: 16-bit slices stretched from the range -1024..3071 (stored 0..4095,
 * intercept -1024), so soft tissue 0 maps to 63, trabecular bone 300 to 82 and cortical bone 1200
 * to 138 on the 0..255 scale, against the default thresholds 72 and 101.
 */
public class CtStack {

	  public static final int WIDTH = 48;
	  public static final int HEIGHT = 24;

	  public static FileInfo info()
	  {
	      FileInfo info = new FileInfo();
	      info.rescaleIntercept = -1024;
	      info.ImageMaxIntensityValues = 4095;
	      return info;
	  }

	  public static FileInfo[] infos(int depth)
	  {
	      FileInfo[] infos = new FileInfo[depth];
	      for (int z = 0; z < depth; z++)
	          infos[z] = info();
	      return infos;
	  }

	  /**
	   * Two fragments: blocks A (x 2..21) and B (x 26..45), rows 2..21, each a 10 x 10 trabecular
	   * core inside a cortical wall 5 voxels thick, joined by a trabecular bridge (x 22..25, rows
	   * 10..13).
	   */
	  public static int hu(int x, int y)
	  {
	      boolean inA = x >= 2 && x < 22, inB = x >= 26 && x < 46;
	      if ((inA || inB) && y >= 2 && y < 22)
	      {
	          int blockX = inA ? x - 2 : x - 26, blockY = y - 2;
	          return (blockX < 5 || blockX >= 15 || blockY < 5 || blockY >= 15) ? 1200 : 300;
	      }
	      return (x >= 22 && x < 26 && y >= 10 && y < 14) ? 300 : 0;
	  }

	  /**
	   * The 16-bit sample of a rescaled value.
	   */
	  public static int stored(int value)
	  {
	      return (value + 1024) * 65535 / 4095;
	  }

	  public static BufferedImage slice(int width, int height, IntBinaryOperator hu)
	  {
	      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
	      for (int y = 0; y < height; y++)
	          for (int x = 0; x < width; x++)
	              image.getRaster().setSample(x, y, 0, stored(hu.applyAsInt(x, y)));
	      return image;
	  }

	  public static Image[] slices(int depth, IntBinaryOperator hu)
	  {
	      Image[] images = new Image[depth];
	      for (int z = 0; z < depth; z++)
	          images[z] = slice(WIDTH, HEIGHT, hu);
	      return images;
	  }

	  public static Image[] twoFragments(int depth)
	  {
	      return slices(depth, CtStack::hu);
	  }

	  /**
	   * A volume of WIDTH x HEIGHT slices holding value(x, y) in every slice.
	   */
	  public static short[][] volume(int depth, IntBinaryOperator value)
	  {
	      short[][] volume = new short[depth][WIDTH * HEIGHT];
	      for (int z = 0; z < depth; z++)
	          for (int y = 0; y < HEIGHT; y++)
	              for (int x = 0; x < WIDTH; x++)
	                  volume[z][y * WIDTH + x] = (short)value.applyAsInt(x, y);
	      return volume;
	  }

	  /**
	   * The two-fragment slice on the 0..255 scale.
	   */
	  public static short[][] buffer(int depth)
	  {
	      return volume(depth, (x, y) -> stored(hu(x, y)) * 255 / 65535);
	  }
}
