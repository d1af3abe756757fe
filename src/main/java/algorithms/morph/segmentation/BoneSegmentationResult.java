package algorithms.morph.segmentation;

import java.awt.Image;

public class BoneSegmentationResult {

	  //Pixels at or above the bone threshold
	  public Image[] CandidateBones;
	  //Pixels at or above the cortical threshold
	  public Image[] Cortical;
	  //Candidate bones connected to cortical
	  public Image[] Bones;
	  //Bone threshold in rescaled units
	  public int BoneThreshold;
	  //Bone threshold on the 0..255 scale
	  public int MappedBoneThreshold;
	  //Cortical threshold in rescaled units
	  public int CorticalThreshold;
	  //Cortical threshold on the 0..255 scale
	  public int MappedCorticalThreshold;

}
