/*
 * Holds a numX by numY by numZ grid of ImageBlock records for an image of the given size, plus
 * image-wide bone totals and the minimum bone intensity; the constructor only allocates and
 * records sizes, leaving all sums and averages at zero.
 */
package algorithms.morph.segmentation;

public class ImageBlocks {

	  public ImageBlock[][][] Blocks;
	  public double TotalBoneIntensitySum;
	  public int       TotalBonePixelsCount;
	  public double BoneAverage;
	  public int       numBlocksX;
	  public int       numBlocksY;
	  public int       numBlocksZ;
	  public int       ImageWidth;
	  public int       ImageHeight;
	  public int       ImageLength;
	  public int       MinBoneIntensity;

	  
	  public ImageBlocks(int numX, int numY, int numZ, int width, int height, int length, int minBoneIntensity) {
		  Blocks = new ImageBlock[numX][numY][numZ];
		  
	        /* create storage for the blocks first */
		     
	        for (int x = 0; x < numX; x++) {
	              for (int y = 0; y < numY; y++) {
	                  for (int z = 0; z < numZ; z++) {
	                        // Every cell gets its own block, so no grid entry is null.
	                        Blocks[x][y][z] = new ImageBlock();
	                  }
	              }
	        }
	        numBlocksX = numX;
	        numBlocksY = numY;
	        numBlocksZ = numZ;
	        ImageWidth = width;
	        ImageHeight = height;
	        ImageLength = length;
	        MinBoneIntensity = minBoneIntensity;
	  }
}
