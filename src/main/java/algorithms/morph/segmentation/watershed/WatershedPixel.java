package algorithms.morph.segmentation.watershed;

public class WatershedPixel {

	  //A basin label 1..n, WatershedCommon.WSHED or WatershedCommon.INIT
	  public int Label;

}
