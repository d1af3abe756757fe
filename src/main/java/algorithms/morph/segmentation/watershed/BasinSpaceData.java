package algorithms.morph.segmentation.watershed;

/**
 * One basin handed to the watershed with its priority volume.
 */
public class BasinSpaceData {

	  //Labelled volume; the voxels equal to Label are the seeds of this basin
	  public short[][] BasinData;
	  //The label of this basin
	  public int Label;
	  //Priority 1..255 at which this basin floods each voxel, 0 never; null keeps the seeds only
	  public short[][] SpaceData;
	  public int Width;
	  public int Height;
	  public int Depth;

}
