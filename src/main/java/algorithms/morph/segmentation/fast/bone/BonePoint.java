/*
 * Per-voxel record; the watershed reads FinalProbabilities as priority levels (0 to 255) per
 * marker and writes PWTVisited and Label.
 */
package algorithms.morph.segmentation.fast.bone;

import org.jogamp.vecmath.Point3i;

public class BonePoint {

	  public Point3i Position;
	  double[] DistanceToMarkers = null;
	  public int MinIndex;
	  public int Intensity;
	  double[] Likelihoods = null;
	  public int[] FinalProbabilities = null;
	  public int DistanceToBackground;
	  public boolean[] PWTVisited;
	  public int Label;
	  

}
