package algorithms.morph.segmentation.watershed;

/**
 * Labels shared by the watershed classes. Basins are labelled 1..n.
 */
public class WatershedCommon {

	  //The watershed line between two basins
	  public static final int WSHED = 0;
	  //Voxels that no basin reached, or that lie outside the flooded region
	  public static final int INIT = -1;

}
