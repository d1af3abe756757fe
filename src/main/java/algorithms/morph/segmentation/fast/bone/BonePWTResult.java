package algorithms.morph.segmentation.fast.bone;

public class BonePWTResult {

	  //The Image Width
	  public int ImageWidth;
	  //The Image Height
	  public int ImageHeight;
	  //The Image Length
	  public int ImageLength;
	  //The number of fragments
	  public int NumberOfFragments;
	  //Mapped bone threshold
	  public int MappedBoneThreshold;
	  //result labels
	  public BoneLabel[] Labels;

	  /**
	   * Package-private, so results can only be created inside this package.
	   */
	  BonePWTResult()
	  {
	  }
}
