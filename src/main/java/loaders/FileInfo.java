package loaders;

/**
 * Information about a loaded medical image file.
 */
public class FileInfo {

	  //Rescale intercept: value = stored value * rescaleSlope + rescaleIntercept
	  public double rescaleIntercept;
	  //Rescale slope, 1 as in DICOM unless the file gives another
	  public double rescaleSlope = 1;
	  //The stored intensity stretched onto 65535 in the 16-bit slice
	  public int ImageMaxIntensityValues;
	  //The stored intensity stretched onto 0 in the 16-bit slice
	  public int ImageMinIntensityValues;

}
