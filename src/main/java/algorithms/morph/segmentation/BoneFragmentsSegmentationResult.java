package algorithms.morph.segmentation;

import algorithms.morph.segmentation.watershed.WatershedPixel;

import java.awt.Image;

public class BoneFragmentsSegmentationResult {

	  //Pixels at or above the bone threshold
	  public Image[] CandidateBones;
	  //Pixels at or above the cortical threshold
	  public Image[] Cortical;
	  //Candidate bones connected to cortical
	  public Image[] Bones;
	  //The slices with the markers imposed as minima
	  public Image[] Imposed;
	  //The distances from the background scaled to 255
	  public Image[] Distance;
	  //The watershed labels, indexed [z][y][x]
	  public WatershedPixel[][][] WatershedResult;
	  //The number of fragments
	  public int NumberOfFragments;
	  //Bone threshold in rescaled units
	  public int BoneThreshold;
	  //Bone threshold on the 0..255 scale
	  public int MappedBoneThreshold;
	  //Cortical threshold in rescaled units
	  public int CorticalThreshold;
	  //Cortical threshold on the 0..255 scale
	  public int MappedCorticalThreshold;

}
