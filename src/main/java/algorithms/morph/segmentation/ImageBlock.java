/*
 * Data holder for one block of a 3D image: min and max corner coordinates plus intensity sums,
 * pixel counts and averages, overall and split into bone and non-bone.
 */
package algorithms.morph.segmentation;

public class ImageBlock {

	  public int       minCornerX;
	  public int       minCornerY;
	  public int       minCornerZ;
	  public int       maxCornerX;
	  public int       maxCornerY;
	  public int       maxCornerZ;
	  public double IntensitySum;
	  public int       PixelsCount;
	  public double NonBoneIntensitySum;
	  public int       NonBonePixelsCount;
	  public double BoneIntensitySum;
	  public int       BonePixelsCount;
	  public double NonBoneAverage;
	  public double BoneAverage;
	  public double Average;
	  
	  
}
