/*
 * Pairs an integer label with a 3D voxel position.
 */
package algorithms.morph.segmentation.fast.bone;

import org.jogamp.vecmath.Point3i;

public class BoneLabel {

	  //The label
	  public int    Label;
	  //position
	  public Point3i Position;

}
