/*
 * Segments a 3D stack of image slices into bone fragments. Each slice is rescaled to 0..255, and
 * voxels at or above the cortical threshold are flood-filled into connected markers, one per
 * fragment. The remaining voxels at or above the bone threshold become candidate points. Each
 * candidate gets breadth-first distances to every marker and to the background, a per-marker
 * likelihood and a final probability, and WatershedPWT then assigns labels. The run state
 * (_imagesData, image size, mapped thresholds) is set by Run_InitializeImages or
 * Run2dTest_InitializeImages and cleared by Run_ComputeBoneLabels, so each run must initialize
 * again.
 */
package algorithms.morph.segmentation.fast.bone;

import algorithms.morph.segmentation.fast.pwt.WatershedPWT;

import app.ImageProcessor;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import loaders.FileInfo;

import org.jogamp.vecmath.Point3i;

/**
Bone segmentation
*/
public class BoneFragmentsSegmentationPwt {
	
	/**
	 * When true, every flood fill and distance wave uses all 26 offsets of _neighbor3dLocations;
	 * when false, only the first 6 face neighbours.
	 */
	private boolean _fullNeighbours;
	/**
	 * Both thresholds are in source intensity units. Run_InitializeImages maps them onto the
	 * 0..255 scale of _imagesData as _imageBoneThreshold and _imageCorticalThreshold.
	 */
	private int _boneThreshold;
	private int _corticalThreshold;
	/**
	 * Markers with fewer voxels than this are dropped. The constructor never sets it, so it stays
	 * 0 and every marker is kept unless a setter or Run2dTest changes it.
	 */
	private int _minMarkerSize;
	/**
	 * Candidates within this many breadth-first steps of the background count as narrow-area
	 * points. They get a flat probability of 1.._narrowAreaMaxProbability, below every other
	 * candidate.
	 */
	private int _maxNarrowAreaRadius;
	private int _narrowAreaMaxProbability = 25;
	
	private short[][] _bonesData;
	private short[][] _corticalData;
	/**
	 * One array per slice, with voxel (x,y,z) at [z][y*width+x]. After Run_InitializeImages it
	 * holds 0..255 values.
	 */
	private short[][] _imagesData;
	private int _imageWidth;
	private int _imageHeight;
	/**
	 * Number of slices, the z extent used when the result is built and written out.
	 */
	private int _imageLength;
	/**
	 * Mapped thresholds that are compared directly against _imagesData values.
	 */
	private int _imageBoneThreshold;
	private int _imageCorticalThreshold;
	// (x,y,z) offsets: the first 6 triples are the face neighbours,
	// all 26 triples form the full 3d neighbourhood
	private int[] _neighbor3dLocations = new int[]
	{
		0,0,-1 , -1,0,0 , 0,-1,0 , 0,0,1 , 1,0,0 , 0,1,0 ,
		-1,-1,-1 , 0,-1,-1 , 1,-1,-1 , -1,0,-1 , 1,0,-1 , -1,1,-1 , 0,1,-1 , 1,1,-1 ,
		-1,-1,0 , 1,-1,0 ,
		-1,-1,1 , 0,-1,1 , 1,-1,1 , -1,0,1 , 1,0,1 , -1,1,1 , 0,1,1 , 1,1,1 ,
		-1,1,0 , 1,1,0
	};
	
	/**
	 * Defaults to 6-neighbour connectivity.
	 */
	public BoneFragmentsSegmentationPwt()
	{
		this(false);
	}

	/**
	 * Defaults are bone 140, cortical 600 and a narrow-area radius of 5. The minimum marker size
	 * stays 0.
	 */
	public BoneFragmentsSegmentationPwt(boolean fullNeighbours)
	{
		_fullNeighbours = fullNeighbours;
		_boneThreshold = 140;
		_corticalThreshold = 600;
		_maxNarrowAreaRadius = 5;
	}
	
	/**
	 * Despite its name, returns the connectivity flag: true means 26 neighbours and false means 6.
	 */
	public boolean getNumberOfNeighbours()
	{
		return _fullNeighbours;
	}

	public void setNumberOfNeighbours(boolean value)
	{
		_fullNeighbours = value;
	}
	
	public int getBoneThreshold()
	{
		return _boneThreshold;
	}

	public void setBoneThreshold(int value)
	{
		_boneThreshold = value;
	}

	public int getCorticalThreshold()
	{
		return _corticalThreshold;
	}

	public void setCorticalThreshold(int value)
	{
            _corticalThreshold = value;
	}

	public int getMinMarkerSize()
	{
		return _minMarkerSize;
	}

	public void setMinMarkerSize(int value)
	{
		_minMarkerSize = value;
	}

	public int getMaxNarrowAreaRadius()
	{
		return _maxNarrowAreaRadius;
	}
	public void setMaxNarrowAreaRadius(int value)
	{
		_maxNarrowAreaRadius = value;
	}

	/**
	 * Builds an RGB image whose channels hold the source shorts read as unsigned and scaled
	 * linearly to 0..255. Callers read channel 0 of the result as the slice data.
	 */
	public Image convertMedicalShortImageTo255(Image image)
	{
		short[] data = ImageProcessor.getDataShorts(image);
		int width = ImageProcessor.getWidth(image);
		int height = ImageProcessor.getHeight(image);

		// create an image to match our width and height
		BufferedImage bufimage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

		// get the data and color model that represent this image
		short[][] imageData = ImageProcessor.getImageDataShort(bufimage);
		int value = 0;
		for(int p=0; p<data.length; p++)
		{
			// treat the short value as unsigned and scale it to 0..255
			value = data[p];
			// Negative shorts wrap to their unsigned value. For example, -1 becomes 65535, which
			// scales to 255, and 32768 scales to 32768*255/65535 = 127. The product stays below
			// the int limit.
			if (value < 0)
				value += 65536;

			imageData[0][p] = (short)(value * 255 / 65535);
		}

		ColorModel cm = ImageProcessor.getColorModel(bufimage);
		
		// Channel 0 is copied into every other channel except index 3, which is left as created.
		for(int l=1; l<imageData.length; l++)
		{
			if (l == 3)
				continue;
			System.arraycopy(imageData[0], 0, imageData[l], 0, imageData[0].length);
		}
		return ImageProcessor.generateImageFromShortData(ImageProcessor.isDataBytes(bufimage), cm, width, height, imageData);
	}

	/**
	 * Depth-first flood fill from (x,y,z) that collects every connected voxel whose workData value
	 * is at least corticalThreshold into marker. Each accepted voxel is zeroed in workData before
	 * it is queued, so it is never queued twice, and later scans of the same array skip it. The
	 * threshold must be positive. Otherwise zeroed voxels would pass the test again and the fill
	 * would never end. workData is modified, so callers pass a copy.
	 */
	void getCorticalMarkerPoints(Vector<Point3i> marker, short[][] workData, int width, int height, int x, int y, int z, int corticalThreshold)
	{
		Vector<Point3i> checkPoints = new Vector<Point3i>();
		checkPoints.add(new Point3i(x, y, z));
		workData[z][y * width + x] = 0;
		Point3i testPoint;
		int addX, addY, addZ;
		int locationIndex;
		int neighborSize;
		if (_fullNeighbours)
			neighborSize = 26;
		else
			neighborSize = 6;
		int neighborLoopSize = 3 * neighborSize;
		while (checkPoints.size() != 0)
		{
			// Taking the last element makes this a stack. The visiting order does not matter,
			// because only the set of connected voxels is kept.
			testPoint = checkPoints.remove(checkPoints.size() - 1);
			marker.add(testPoint);
			for (int i = 0; i < neighborLoopSize; i+=3)
			{
				addX = testPoint.x + _neighbor3dLocations[i];
				addY = testPoint.y + _neighbor3dLocations[i + 1];
				addZ = testPoint.z + _neighbor3dLocations[i + 2];
				// Neighbours outside the volume are skipped. The z extent comes from
				// workData.length, not from a parameter.
				if ((addX < width) && (addY < height) && (addZ<workData.length)
						&& (addX >= 0) && (addY >= 0) && (addZ >= 0))
				{
					locationIndex = addY * width + addX;
					if (workData[addZ][locationIndex] >= corticalThreshold)
					{
						workData[addZ][locationIndex] = 0;
						checkPoints.add(new Point3i(addX, addY, addZ));
					}
				}
			}
		}
	}
	
	/**
	 * Finds cortical markers, turns markers smaller than _minMarkerSize into bone candidates, and
	 * adds every other non-marker voxel at or above boneThreshold as a candidate. Candidates are
	 * keyed by the string "x,y,z", so a repeated position replaces the earlier entry. At the end,
	 * each candidate gets per-marker arrays sized by the final marker count.
	 */
	void GenerateMarkersAndBonePoints(Vector<Vector<Point3i> > markers, Hashtable<String,BonePoint> boneCandidates
			, short[][] imagesData, int width, int height, int corticalThreshold, int boneThreshold)
	{
		// A threshold of zero or less would make the flood fill loop forever on zeroed voxels.
		if(corticalThreshold<=0) return;
		
		// The flood fill zeroes accepted voxels, so it works on a copy and leaves imagesData
		// intact.
		short[][] workData = new short[imagesData.length][];
                int i, j, k;
		for (i = 0; i < imagesData.length; i++)
		{
			workData[i] = new short[imagesData[0].length];
			System.arraycopy(imagesData[i], 0, workData[i], 0, imagesData[i].length);
		}
		
		Vector<Point3i> marker;
		int value;
		BonePoint bonePoint;
		for (int z = 0; z < workData.length; z++)
		{
			for (int y = 0; y < height; y++)
			{
				for (int x = 0; x < width; x++)
				{
					value = workData[z][y * width + x];
					if (value >= corticalThreshold)
					{
						marker = new Vector<Point3i>();
						getCorticalMarkerPoints(marker, workData, width, height, x, y, z, corticalThreshold);
						markers.add(marker);
					}
				}
			}
		}
		
		// too small markers become bone candidates
		for (int m = 0; m < markers.size(); m++)
		{
			if (markers.elementAt(m).size() >= _minMarkerSize)
				continue;
			// Removing at m shifts the next marker into slot m, and m-- makes the loop test that
			// slot again. For sizes [2, 1, 5] with a minimum of 3, both of the first two markers
			// are removed and [5] remains.
			marker = markers.remove(m);
			for (j = 0; j < marker.size(); j++)
			{
				Point3i pt = marker.elementAt(j);
				bonePoint = new BonePoint();
				bonePoint.Position = pt;
				// Intensity is read from imagesData, because workData was zeroed at every marker
				// voxel.
				bonePoint.Intensity = imagesData[pt.z][pt.y * width + pt.x];
				boneCandidates.put(pt.x + "," + pt.y + "," + pt.z, bonePoint);
			}
			m--;
		}
		
		// Marker voxels are 0 in workData, so this scan adds only voxels outside all markers. The
		// candidates from small markers were added above.
		for (k = 0; k < workData.length; k++)
		{
			for (j = 0; j < height; j++)
			{
				for (i = 0; i < width; i++)
				{
					value = workData[k][j * width + i];
					if (value >= boneThreshold)
					{
						bonePoint = new BonePoint();
						bonePoint.Position = new Point3i(i, j, k);
						bonePoint.Intensity = value;
						boneCandidates.put(i + "," + j + "," + k, bonePoint);
					}
				}
			}
		}
		
		// Allocate the per-marker arrays of every candidate
		Iterator<Map.Entry<String, BonePoint>> iter;
		// This runs after the small markers are removed, so the array length equals the number of
		// surviving markers.
		for (iter = boneCandidates.entrySet().iterator(); iter.hasNext();) {
                    Map.Entry<String, BonePoint> entry = iter.next();
                    bonePoint = entry.getValue();
                    bonePoint.DistanceToMarkers = new double[markers.size()];
                    bonePoint.Likelihoods = new double[markers.size()];
                    bonePoint.FinalProbabilities = new int[markers.size()];
		}		
	}
	
	/**
	 * Writes into DistanceToMarkers[markerIndex] of every candidate the breadth-first step count
	 * from this marker, limited to the inclusive box min..max. workData is scratch space shared
	 * across markers and is overwritten here. Cells outside the marker that the wave never reaches
	 * keep 0.
	 */
	void ComputeDistancesBonePointsToMarker(CandidatebonePoints boneCandidates, Vector<Point3i> marker, 
			int markerIndex,
			int minX, int minY, int minZ, int maxX, int maxY, int maxZ, 
			short[][] workData, int width, int height)
	{
		// Initialize workData information
		short[] ZEROS = new short[workData[0].length];
		int i, j;
		// The same workData arrays are reused for each marker, so the previous marker's distances
		// must be cleared first.
		for (i = 0; i < workData.length; i++)
			System.arraycopy(ZEROS, 0, workData[i], 0, ZEROS.length);		
		Vector<Point3i> checkPoints = new Vector<Point3i>();
		int neighborSize;
		if (_fullNeighbours)
			neighborSize = 26;
		else
			neighborSize = 6;
		int neighborLoopSize = 3 * neighborSize;
                short MARKER_POINT     = -1;
                short ALREADY_ADDED    = -2;		
		
                int addX, addY, addZ;
                int locationIndex;
		Point3i pt;
		// Marker voxels are flagged before seeding, so the seed ring never contains a marker voxel
		// and the wave never re-enters the marker.
		for (j = 0; j < marker.size(); j++)
		{
			pt = marker.elementAt(j);
			workData[pt.z][pt.y * width + pt.x] = MARKER_POINT;
		}

		// Seeds the wave with every in-box zero cell next to the marker. These cells receive
		// distance 1 when they are dequeued.
		for (j = 0; j < marker.size(); j++)
		{
			pt = marker.elementAt(j);
			for (i = 0; i < neighborLoopSize; i+=3)
			{
				addX = pt.x + _neighbor3dLocations[i];
				addY = pt.y + _neighbor3dLocations[i + 1];
				addZ = pt.z + _neighbor3dLocations[i + 2];
				if ((addX <= maxX) && (addY <= maxY) && (addZ<=maxZ) 
						&& (addX >= minX) && (addY >= minY) && (addZ >= minZ))
				{
					locationIndex = addY * width + addX;
					if (workData[addZ][locationIndex] == 0)
					{
						checkPoints.add(new Point3i(addX, addY, addZ));
                        workData[addZ][locationIndex] = ALREADY_ADDED;
					}
				}
			}
		}

		// breadth-first propagation; the separator marks the end of one distance level
		Point3i SEPARATOR = new Point3i(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
		// The queue always holds one full level followed by a separator. Each time the separator
		// is dequeued, the distance goes up for the level behind it. The separator is re-added
		// only while points remain, so the loop ends.
		checkPoints.add(SEPARATOR);
		short curDistance = 1;

		while(checkPoints.size()!=0)
		{
			pt = checkPoints.remove(0);
			// The separator is recognised by identity, not by its coordinates. For example, the
			// seed ring gets 1, its new neighbours get 2 after the first separator, and so on.
			if (pt == SEPARATOR)
			{
				curDistance++;
				if (checkPoints.size() != 0)
					checkPoints.add(SEPARATOR);
				continue;
			}

			// Cells were flagged ALREADY_ADDED when queued, so each in-box cell is queued at most
			// once and keeps the smallest level that reaches it.
			workData[pt.z][pt.y * width + pt.x] = curDistance;
			for (i = 0; i < neighborLoopSize; i+=3)
			{
				addX = pt.x + _neighbor3dLocations[i];
				addY = pt.y + _neighbor3dLocations[i + 1];
				addZ = pt.z + _neighbor3dLocations[i + 2];
				if ((addX <= maxX) && (addY <= maxY) && (addZ<=maxZ) 
						&& (addX >= minX) && (addY >= minY) && (addZ >= minZ))
				{
					locationIndex = addY * width + addX;
					if (workData[addZ][locationIndex] == 0)
					{
						checkPoints.add(new Point3i(addX, addY, addZ));
                        workData[addZ][locationIndex] = ALREADY_ADDED;
					}
				}
			}
		}

		// Back to boneCandidates
		BonePoint bonePoint;
		// Candidates exclude marker voxels, so each value read here is a step count, or 0 if the
		// wave never reached the candidate.
		for (int it = 0; it < boneCandidates.PointsCount; it++)
		{
			bonePoint = boneCandidates.GetPoint(it);
			bonePoint.DistanceToMarkers[markerIndex] = workData[bonePoint.Position.z][bonePoint.Position.y*width+bonePoint.Position.x];
		}

		return;
	}
	
	/**
	 * Computes a shared bounding box over all candidate and marker positions, then runs one
	 * distance wave per marker inside it. The i-th marker in markers fills DistanceToMarkers[i].
	 */
	void ComputeDistanceBonePointsToMarkers(CandidatebonePoints boneCandidates, Vector<Vector<Point3i>> markers
			, short[][] imagesData, int width, int height)
	{
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int minZ = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		int maxZ = Integer.MIN_VALUE;

                int it;
		BonePoint bonePoint;
		
		// The box spans the candidate and marker positions, so the wave of every marker reaches
		// every candidate.
		for(it=0; it<boneCandidates.PointsCount; it++){
                    bonePoint = boneCandidates.GetPoint(it);
                    if (minX > bonePoint.Position.x)
                       minX = bonePoint.Position.x;
                    if (minY > bonePoint.Position.y)
                       minY = bonePoint.Position.y;
                    if (minZ > bonePoint.Position.z)
                       minZ = bonePoint.Position.z;
                    if (maxX < bonePoint.Position.x)
                       maxX = bonePoint.Position.x;
                    if (maxY < bonePoint.Position.y)
                       maxY = bonePoint.Position.y;
                    if (maxZ < bonePoint.Position.z)
                       maxZ = bonePoint.Position.z;
		}
		for (Vector<Point3i> markerPoints : markers)
		{
			for (Point3i pt : markerPoints)
			{
				minX = Math.min(minX, pt.x);
				minY = Math.min(minY, pt.y);
				minZ = Math.min(minZ, pt.z);
				maxX = Math.max(maxX, pt.x);
				maxY = Math.max(maxY, pt.y);
				maxZ = Math.max(maxZ, pt.z);
			}
		}

		// create new arrays working		
		short[][] workData = new short[imagesData.length][];
		// A single scratch volume is allocated for all markers. ComputeDistancesBonePointsToMarker
		// clears it before each use.
		for (it = 0; it < imagesData.length; it++)
			workData[it] = new short[imagesData[0].length];

		Vector<Point3i> marker;
		for (it = 0; it < markers.size(); it++)
		{
                    marker = markers.elementAt(it);
                    ComputeDistancesBonePointsToMarker(boneCandidates, marker, it
                                    , minX, minY, minZ, maxX, maxY, maxZ
                                    , workData, width, height);				
		}
	}
	
	/**
	 * Stores in MinIndex the marker with the smallest distance. Comparison is strict, so ties go
	 * to the lowest marker index. For distances [3, 2, 2], MinIndex is 1.
	 */
	void FindMinimumDistanceMarkerForBonePoints(CandidatebonePoints boneCandidates)
	{
		BonePoint bonePoint;
                int i;
		for (int it = 0; it < boneCandidates.PointsCount; it++)
		{
				bonePoint = boneCandidates.GetPoint(it);
				bonePoint.MinIndex = 0;
				for (i = 1; i < bonePoint.DistanceToMarkers.length; i++)
				{
					if (bonePoint.DistanceToMarkers[i] < bonePoint.DistanceToMarkers[bonePoint.MinIndex])
						bonePoint.MinIndex = i;
				}
		}
	}
	
	/**
	 * Writes into DistanceToBackground of each candidate its breadth-first step count to the
	 * nearest voxel below boneThreshold. The wave starts at non-background cells next to the
	 * background with distance 1 and spreads only through cells that are still 0. Because marker
	 * voxels are flagged, they stop the wave, and cells reachable only through a marker keep 0.
	 */
	void ComputeDistanceToBackground(CandidatebonePoints boneCandidates, Vector<Vector<Point3i>> markers, short[][] imagesData, int width, int height, int boneThreshold)
	{
		short BACKGROUND = -1;
		short MARKER = -2;
		short ALREADY_ADDED = -3;
                short[][] workData;
                int i, j, k;
		// create new arrays working		
		workData = new short[imagesData.length][];
		for (i = 0; i < imagesData.length; i++)
			workData[i] = new short[imagesData[0].length];		

		for (k = 0; k < workData.length; k++)
		{
			for (j = 0; j < height; j++)
			{
				for (i = 0; i < width; i++)
				{
					// Background is decided from imagesData, which holds the same 0..255 values as
					// the candidates' intensities.
					if (imagesData[k][j * width + i] < boneThreshold)
					{
						workData[k][j * width + i] = BACKGROUND;
					}
				}
			}
		}

		Vector<Point3i> marker;
                Point3i pt;
		// Markers are flagged after the background, so a marker voxel that is also below the
		// threshold counts as a marker.
		for (i = 0; i < markers.size(); i++)
		{
				marker = markers.elementAt(i);
				for (j = 0; j < marker.size(); j++)
				{
					pt = marker.elementAt(j);
					workData[pt.z][pt.y * width + pt.x] = MARKER;
				}
		}
		
		Vector<Point3i> checkPoints = new Vector<Point3i>();
		int neighborSize;
		if (_fullNeighbours)
			neighborSize = 26;
		else
			neighborSize = 6;
		int neighborLoopSize = 3 * neighborSize;
		int locationIndex;
		// Seeds with every unflagged neighbour of every background voxel, deduplicated through the
		// ALREADY_ADDED flag.
		for (k = 0; k < workData.length; k++)
		{
			for (j = 0; j < height; j++)
			{
				for (i = 0; i < width; i++)
				{
					if (workData[k][j * width + i] == BACKGROUND)
					{
						for (int d = 0; d < neighborLoopSize; d+=3)
						{
							int addX = i + _neighbor3dLocations[d];
							int addY = j + _neighbor3dLocations[d + 1];
							int addZ = k + _neighbor3dLocations[d + 2];
							if ((addX < width) && (addY < height) && (addZ<workData.length)
									&& (addX >= 0) && (addY >= 0) && (addZ >= 0))
							{
								locationIndex = addY * width + addX;
								if (workData[addZ][locationIndex] == 0)
								{
									checkPoints.add(new Point3i(addX, addY, addZ));
                                                                        workData[addZ][locationIndex] = ALREADY_ADDED;
								}
							}
						}
					}
				}
			}
		}

		// breadth-first propagation; the separator marks the end of one distance level
		Point3i SEPARATOR = new Point3i(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
		checkPoints.add(SEPARATOR);
		short curDistance = 1;

                int addX, addY, addZ;
		while(checkPoints.size()!=0)
		{
			pt = checkPoints.remove(0);
			if (pt == SEPARATOR)
			{
				curDistance++;
				if (checkPoints.size() != 0)
					checkPoints.add(SEPARATOR);
				continue;
			}

			// As in the marker wave, the level counter is assigned when a cell is dequeued, and
			// the separator advances it.
			workData[pt.z][pt.y * width + pt.x] = curDistance;
			for (i = 0; i < neighborLoopSize; i+=3)
			{
				addX = pt.x + _neighbor3dLocations[i];
				addY = pt.y + _neighbor3dLocations[i + 1];
				addZ = pt.z + _neighbor3dLocations[i + 2];
				if ((addX < width) && (addY < height) && (addZ<workData.length)
						&& (addX >= 0) && (addY >= 0) && (addZ >= 0))
				{
					locationIndex = addY * width + addX;
					if (workData[addZ][locationIndex] == 0)
					{
						checkPoints.add(new Point3i(addX, addY, addZ));
                                                workData[addZ][locationIndex] = ALREADY_ADDED;
					}
				}
			}
		}

		// Back to boneCandidates
		BonePoint bonePoint;
		// Candidates lie at or above the bone threshold and are never flagged as background, so
		// each value here is a step count or 0.
		for (int it = 0; it < boneCandidates.PointsCount; it++)
		{
				bonePoint = boneCandidates.GetPoint(it);
				bonePoint.DistanceToBackground = workData[bonePoint.Position.z][bonePoint.Position.y*width+bonePoint.Position.x];
		}
	}
	
	/**
	 * Averages candidate intensity by the distance to each candidate's nearest marker.
	 * estimatedIntensityPerDistance[d] becomes the mean intensity of candidates whose nearest
	 * marker is d steps away, or 0 if there are none. For example, candidates at distance 2 with
	 * intensities 200, 210 and 220 give a value of 210 at index 2.
	 */
	void ComputeEstimatedIntensityForBonePoints(CandidatebonePoints boneCandidates, double[] estimatedIntensityPerDistance)
	{
		int maxSize = estimatedIntensityPerDistance.length;
                int it, index;
		double[] intensitySum = new double[maxSize];
		double[] sumCount = new double[maxSize];

		BonePoint bonePoint;
		for(it=0; it<boneCandidates.PointsCount; it++){
                    bonePoint = boneCandidates.GetPoint(it);
                    // MinIndex must already be set, and every distance must be below the array
                    // length that Run_ComputeBoneLabels chose.
                    index = (int)bonePoint.DistanceToMarkers[bonePoint.MinIndex];
                    intensitySum[index] += bonePoint.Intensity;
                    sumCount[index] += 1.0;
		}
		
		for (it = 0; it < maxSize; it++)
		{
			if (sumCount[it] != 0)
				estimatedIntensityPerDistance[it] = intensitySum[it] / sumCount[it];
			else
				estimatedIntensityPerDistance[it] = 0;
		}
	}
	
	/**
	 * For each candidate and marker i, the likelihood is proportional to a Laplace term on how far
	 * its intensity is from the estimate for its distance to marker i, multiplied by the
	 * reciprocal of that distance. The values are normalized to sum to 1 across markers.
	 */
	void ComputeLikelihoodsForBonePoints(CandidatebonePoints boneCandidates, double[] estimatedIntensityPerDistance)
	{
		double sumDistancesReciprocals = 0;

		double[] positionProbability = null;
		double[] pixelProbability = null;
		double b = 2.0;
                double dif;
                double normalizationFactor;BonePoint bonePoint;
                int it = 0;
                
		// The scratch arrays are sized from the first candidate. Every candidate's arrays have the
		// marker count as their length, so one pair serves all candidates.
		if(it<boneCandidates.PointsCount){
                    bonePoint = boneCandidates.GetPoint(it);
                    positionProbability = new double[bonePoint.DistanceToMarkers.length];
                    pixelProbability = new double[bonePoint.DistanceToMarkers.length];
		}

                int i, distanceToMarker;
		// Any common scale of positionProbability cancels in the final division by
		// normalizationFactor, so the likelihoods depend only on pixelProbability[i]/distance[i].
		// For example, with distances 1 and 3 and equal pixel terms, the likelihoods are 0.75 and
		// 0.25.
		for(it=0; it<boneCandidates.PointsCount; it++){
                    bonePoint = boneCandidates.GetPoint(it);
                    for (i = 0; i < bonePoint.DistanceToMarkers.length; i++)
                    {
                            sumDistancesReciprocals += (1.0 / bonePoint.DistanceToMarkers[i]);
                    }
                    for (i = 0; i < bonePoint.DistanceToMarkers.length; i++)
                    {
                            positionProbability[i] = (1.0 / bonePoint.DistanceToMarkers[i]) / sumDistancesReciprocals;
                    }

                    // Laplace distribution around the estimated intensity
                    for (i = 0; i < bonePoint.DistanceToMarkers.length; i++)
                    {
                            // With b = 2, the density is exp(-dif/2)/4. An exact match gives 0.25,
                            // and a difference of 2 gives about 0.092.
                            distanceToMarker = (int)(bonePoint.DistanceToMarkers[i]);
                            dif = Math.abs(estimatedIntensityPerDistance[distanceToMarker] - bonePoint.Intensity);
                            pixelProbability[i] = (1.0 / (2.0 * b)) * Math.exp(-dif / b);
                    }

                    normalizationFactor = 0;
                    // Dividing by this sum makes a candidate's likelihoods across markers add up
                    // to 1.
                    for (i = 0; i < bonePoint.DistanceToMarkers.length; i++)
                    {
                            normalizationFactor += pixelProbability[i] * positionProbability[i];
                    }
                    for (i = 0; i < bonePoint.DistanceToMarkers.length; i++)
                    {
                            bonePoint.Likelihoods[i] = pixelProbability[i] * positionProbability[i] / normalizationFactor;
                    }		
		}
	}
	
	/**
	 * Turns likelihoods into integer FinalProbabilities. Narrow-area candidates get one small
	 * value for every marker. All other candidates are scaled against the global minimum and
	 * maximum likelihood found over all candidates and markers.
	 */
	void ComputeProbabilityForBonePoints(CandidatebonePoints boneCandidates)
	{
		double minLikelihood = Double.MAX_VALUE;
		double maxLikelihood = Double.MIN_VALUE;
                int j, value;
		BonePoint bonePoint;
		for(j=0; j<boneCandidates.PointsCount; j++){
                    bonePoint = boneCandidates.GetPoint(j);
                    for (int i = 0; i < bonePoint.Likelihoods.length; i++)
                    {
                            if (bonePoint.Likelihoods[i] < minLikelihood)
                                    minLikelihood = bonePoint.Likelihoods[i];
                            if (bonePoint.Likelihoods[i] > maxLikelihood)
                                    maxLikelihood = bonePoint.Likelihoods[i];
                    }
		}
                
		for(j=0; j<boneCandidates.PointsCount; j++){
                    bonePoint = boneCandidates.GetPoint(j);
                    // With the defaults 25 and 5, the value is 5 times the background distance
                    // using integer division, giving 5, 10 … 25. A distance of 0 is raised to 1,
                    // so no candidate ends with probability 0.
                    if (bonePoint.DistanceToBackground <= _maxNarrowAreaRadius)
                    {
                            value = bonePoint.DistanceToBackground * _narrowAreaMaxProbability / _maxNarrowAreaRadius;
                            if (value == 0)
                                    value = 1;
                            for (int i = 0; i < bonePoint.Likelihoods.length; i++)
                            {
                                    bonePoint.FinalProbabilities[i] = value;
                            }
                    }
                    else
                    {
                            for (int i = 0; i < bonePoint.Likelihoods.length; i++)
                            {
                                    // Other points are scaled linearly into 26..254, with the
                                    // global minimum at 26 and the maximum at 254, so they always
                                    // rank above narrow-area points. If all likelihoods are equal,
                                    // every point gets 26.
                                    value = (int)((maxLikelihood > minLikelihood ? (bonePoint.Likelihoods[i] - minLikelihood) * (254 - (_narrowAreaMaxProbability + 1)) / (maxLikelihood - minLikelihood) : 0) + _narrowAreaMaxProbability + 1.0);
                                    bonePoint.FinalProbabilities[i] = value;
                            }
                    }
		}
	}
	
	/**
	 * Releases the per-marker distances, likelihoods and PWTVisited of every candidate. Position,
	 * Intensity and FinalProbabilities stay in place for the watershed that follows.
	 */
	void FreeNonNeededData(CandidatebonePoints boneCandidates)
	{
            BonePoint bonePoint;
            int j;
            for(j=0; j<boneCandidates.PointsCount; j++){
                bonePoint = boneCandidates.GetPoint(j);
                bonePoint.DistanceToMarkers = null;
                bonePoint.Likelihoods = null;
                bonePoint.PWTVisited = null;
            }
	}
	
	/**
	 * Builds result.Labels in two passes. The first counts every marker voxel plus every candidate
	 * whose Label changed from WatershedPWT.LABEL_INITIAL, and the second fills the array in the
	 * same order. Marker voxels come first, then labelled candidates. Candidates still at the
	 * initial label are left out.
	 */
	void FillResultData(BonePWTResult result, Vector<Vector<Point3i>> markers, CandidatebonePoints boneCandidates
                , int width, int height, int length)
	{
		result.ImageWidth = width;
		result.ImageHeight = height;
		result.ImageLength = length;
		int i, j, labelsCount = 0;
		int markerLabel;
		Vector<Point3i> marker;
		for (j = 0; j < markers.size(); j++)
		{
			marker = markers.elementAt(j);
			labelsCount += marker.size();
		}

		BonePoint bonePoint;

		for(j=0; j<boneCandidates.PointsCount; j++){
			bonePoint = boneCandidates.GetPoint(j);
			if (bonePoint.Label != WatershedPWT.LABEL_INITIAL)
				labelsCount++;	
		}

		result.Labels = new BoneLabel[labelsCount];
		labelsCount = 0;
		Point3i point;
		BoneLabel label;
		for (j = 0; j < markers.size(); j++)
		{
			marker = markers.elementAt(j);
			// Labels are 1-based in marker order, so the first marker's voxels get label 1.
			markerLabel = j + 1;
			for (i = 0; i < marker.size(); i++)
			{
				point = marker.elementAt(i);
				label = new BoneLabel();
				label.Label = markerLabel;
				label.Position = point;
				result.Labels[labelsCount] = label;
				labelsCount++;
			}
		}
		
		for(j=0; j<boneCandidates.PointsCount; j++){
			bonePoint = boneCandidates.GetPoint(j);
			if (bonePoint.Label != WatershedPWT.LABEL_INITIAL)
			{
				label = new BoneLabel();
				label.Label = bonePoint.Label;
				// The candidate's own Point3i object is stored in the result, not a new point.
				label.Position = bonePoint.Position;
				result.Labels[labelsCount] = label;
				labelsCount++;
			}
		}
	}	
	
	/**
	 * Converts every slice to 0..255 and keeps channel 0 of each as _imagesData[i]. Width and
	 * height are taken from the slices, and all slices are expected to share them. Both thresholds
	 * are mapped to the same scale.
	 */
	void Run_InitializeImages(Image[] images, FileInfo[] imgInfos, boolean generateOutInfo)
	{
		// convert 3d images to the 0..255 range
		_bonesData = new short[images.length][];
		_corticalData = new short[images.length][];
		_imagesData = new short[images.length][];
		
		short[][] data = null;
		// Only the first FileInfo is used for the threshold mapping, whatever the number of
		// slices.
		FileInfo imgInfo = imgInfos[0];
		for (int i = 0; i < images.length; i++)
		{
			Image image = convertMedicalShortImageTo255(images[i]);
			data = ImageProcessor.getImageDataShort(image);
			_imagesData[i] = data[0];	
			
			_imageWidth = ImageProcessor.getWidth(image);
			_imageHeight = ImageProcessor.getHeight(image);
			_imageLength = images.length;
			
			if (imgInfo != null)
			{
				// The intercept is subtracted, then the value is scaled by 255 over the intensity
				// range. For example, with intercept 0 and range 1020, a bone threshold of 140
				// maps to 35 and a cortical threshold of 600 maps to 150.
				_imageBoneThreshold = (int)(_boneThreshold - imgInfo.rescaleIntercept) * 0xff / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
				_imageCorticalThreshold = (int)(_corticalThreshold - imgInfo.rescaleIntercept) * 0xff / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);				
			}
			else
			{
                            // With no file info, fixed thresholds on the 0..255 scale are used
                            // directly.
                            _imageBoneThreshold = 190;
				_imageCorticalThreshold = 210;			
			}
		}
	}
	
	/**
	 * Flood-fills a copy of imagesData into connected markers at or above corticalThreshold,
	 * scanning in z, y, x order. Markers smaller than _minMarkerSize are moved into falseMarkers,
	 * and the others stay in markers in the order they were found.
	 */
	void Run_GenerateMarkers(Vector<Vector<Point3i> > markers, Vector<Vector<Point3i> > falseMarkers, short[][] imagesData
		, int width, int height, int corticalThreshold)
	{
		// A threshold of zero or less would make getCorticalMarkerPoints loop forever on the cells
		// it zeroes, so no markers are produced.
		if(corticalThreshold<=0) return;
		
		short[][] workData = new short[imagesData.length][];
                int i;
		for (i = 0; i < imagesData.length; i++)
		{
			workData[i] = new short[imagesData[0].length];
			System.arraycopy(imagesData[i], 0, workData[i], 0, imagesData[i].length);
		}
		
		Vector<Point3i> marker;
		int value;
		for (int z = 0; z < workData.length; z++)
		{
			for (int y = 0; y < height; y++)
			{
				for (int x = 0; x < width; x++)
				{
					value = workData[z][y * width + x];
					if (value >= corticalThreshold)
					{
						marker = new Vector<Point3i>();
						getCorticalMarkerPoints(marker, workData, width, height, x, y, z, corticalThreshold);
						markers.add(marker);
					}
				}
			}
		}
		
		// too small markers are moved to falseMarkers
		for (int m = 0; m < markers.size(); m++)
		{
			if (markers.elementAt(m).size() >= _minMarkerSize)
				continue;
			// m-- re-tests the slot that the next marker shifted into after the removal.
			marker = markers.remove(m);
			falseMarkers.add(marker);
			m--;
		}
	}
	
	/**
	 * Appends to boneCandidates, in z, y, x order, every voxel at or above boneThreshold that is
	 * not in a kept marker. Voxels of dropped small markers stay in the copy and can become
	 * candidates. Each candidate gets per-marker arrays sized by markers.size(), and every later
	 * step indexes those arrays by marker.
	 */
	void Run_GenerateBonePoints(CandidatebonePoints boneCandidates, Vector<Vector<Point3i>> markers, short[][] imagesData
			, int width, int height, int boneThreshold)
	{
		short[][] workData = new short[imagesData.length][];
                int i, j, k;
		for (i = 0; i < imagesData.length; i++)
		{
			workData[i] = new short[imagesData[0].length];
			System.arraycopy(imagesData[i], 0, workData[i], 0, imagesData[i].length);
		}

                Point3i pt;
		// Zeroing marker voxels in the copy keeps them out of the candidates. imagesData itself is
		// left unchanged.
		for (i = 0; i < markers.size(); i++)
		{
				Vector<Point3i> marker = markers.elementAt(i);
				for (j = 0; j < marker.size(); j++)
				{
					pt = marker.elementAt(j);
					workData[pt.z][pt.y * width + pt.x] = 0;
				}
		}

		BonePoint bonePoint;
                int value;
		for (k = 0; k < workData.length; k++)
		{
			for (j = 0; j < height; j++)
			{
				for (i = 0; i < width; i++)
				{
					value = workData[k][j * width + i];
					if (value >= boneThreshold)
					{
						bonePoint = new BonePoint();
						bonePoint.Position = new Point3i(i, j, k);
						bonePoint.Intensity = value;
                                                // Prints one line per candidate to standard output,
                                                // showing the current count and the position.
                                                System.out.println("boneCandidates="+boneCandidates.PointsCount+"("+i+","+j+","+k+")");
						boneCandidates.AddPoint(bonePoint);
					}
				}
			}
		}
		int it;
                // Allocates the arrays for every candidate, including any that were already in
                // boneCandidates before this call.
                for (it = 0; it < boneCandidates.PointsCount; it++)
		{
			bonePoint = boneCandidates.GetPoint(it);
			bonePoint.DistanceToMarkers = new double[markers.size()];
			bonePoint.Likelihoods = new double[markers.size()];
			bonePoint.FinalProbabilities = new int[markers.size()];
		}
	}
		
	/**
	 * Runs the labelling steps in a fixed order. Marker distances come first, because MinIndex
	 * depends on them. MinIndex feeds the intensity estimate, which feeds the likelihoods.
	 * Background distance and likelihoods feed the probabilities. Only then are the arrays freed
	 * and the watershed run.
	 */
	BonePWTResult Run_ComputeBoneLabels(CandidatebonePoints boneCandidates, Vector<Vector<Point3i>> markers)
	{
		ComputeDistanceBonePointsToMarkers(boneCandidates, markers, _imagesData, _imageWidth, _imageHeight);
                System.gc();
		FindMinimumDistanceMarkerForBonePoints(boneCandidates);
		
		ComputeDistanceToBackground(boneCandidates, markers, _imagesData, _imageWidth, _imageHeight, _imageBoneThreshold);
		System.gc();
		// Length of the intensity-by-distance table, twice the volume diagonal plus 1. For
		// 512x512x100, the square root of 534288 is about 730.95, giving 1462 entries.
		int maxSize = (int)(2 * Math.sqrt((double)_imageWidth * _imageWidth + (double)(_imageHeight * _imageHeight) + (double)(_imagesData.length * _imagesData.length)) + 1.0);
		double[] estimatedIntensityPerDistance = new double[maxSize];
		ComputeEstimatedIntensityForBonePoints(boneCandidates, estimatedIntensityPerDistance);
		
		System.gc();
		ComputeLikelihoodsForBonePoints(boneCandidates, estimatedIntensityPerDistance);
                
		estimatedIntensityPerDistance = null;
		System.gc();

		ComputeProbabilityForBonePoints(boneCandidates);
		FreeNonNeededData(boneCandidates);

		// The image data is released here. Any later Run call must initialize the images again.
		_imagesData = null;
		System.gc();

                // The watershed works on the markers and the candidates' prepared probabilities.
                // FillResultData then reads the labels it leaves on the candidates.
                WatershedPWT pwt = new WatershedPWT();
                pwt.Run(markers, boneCandidates, _imageWidth, _imageHeight, _imageLength);
		
                BonePWTResult result = new BonePWTResult();
		FillResultData(result, markers, boneCandidates, _imageWidth, _imageHeight, _imageLength);

		return result;
	}
	
	/**
	 * Full pipeline: initialize, find markers, drop small markers, collect candidates, label, and
	 * return the labels. NumberOfFragments equals the number of kept markers.
	 */
	public BonePWTResult Run(Image[] images, FileInfo[] imgInfos, boolean generateOutInfo) throws Exception
	{
		Run_InitializeImages(images, imgInfos, generateOutInfo);
		Vector<Vector<Point3i>> markers = new Vector<Vector<Point3i>>();
		Vector<Vector<Point3i>> falseMarkers = new Vector<Vector<Point3i>>();
		CandidatebonePoints boneCandidates = new CandidatebonePoints();
		Run_GenerateMarkers(markers, falseMarkers, _imagesData, _imageWidth, _imageHeight, _imageCorticalThreshold);
		falseMarkers = null;
		System.gc();
		Run_GenerateBonePoints(boneCandidates, markers, _imagesData, _imageWidth, _imageHeight, _imageBoneThreshold);
		System.gc();
		BonePWTResult result = Run_ComputeBoneLabels(boneCandidates, markers);
		result.NumberOfFragments = markers.size();
		result.MappedBoneThreshold = _imageBoneThreshold;
		return result;
	}
	
	/**
	 * Runs only initialization and marker generation and returns the kept markers. These can be
	 * passed to RunFromMarkers.
	 */
	public Vector<Vector<Point3i> > RunGetMarkers(Image[] images, FileInfo[] imgInfos, boolean generateOutInfo) throws Exception
	{
		Run_InitializeImages(images, imgInfos, generateOutInfo);
		Vector<Vector<Point3i>> markers = new Vector<Vector<Point3i>>();
		Vector<Vector<Point3i>> falseMarkers = new Vector<Vector<Point3i>>();
		Run_GenerateMarkers(markers, falseMarkers, _imagesData, _imageWidth, _imageHeight, _imageCorticalThreshold);
		falseMarkers = null;
		System.gc();
		return markers;
	}

	/**
	 * Same as Run, but with caller-supplied markers. These are not filtered by size, and their
	 * points must lie inside the image.
	 */
	public BonePWTResult RunFromMarkers(Image[] images, FileInfo[] imgInfos, boolean generateOutInfo
			, Vector<Vector<Point3i> > markers) throws Exception
	{
		Run_InitializeImages(images, imgInfos, generateOutInfo);
		CandidatebonePoints boneCandidates = new CandidatebonePoints();
		Run_GenerateBonePoints(boneCandidates, markers, _imagesData, _imageWidth, _imageHeight, _imageBoneThreshold);
		System.gc();
		BonePWTResult result = Run_ComputeBoneLabels(boneCandidates, markers);
		result.NumberOfFragments = markers.size();
		result.MappedBoneThreshold = _imageBoneThreshold;
		return result;
	}

	/**
	 * Reads a single-slice test image from a text file: the width on the first line, the height on
	 * the second, then one short value per line in row order. The values and thresholds are used
	 * as given, with no 0..255 mapping.
	 */
	boolean Run2dTest_InitializeImages(String imageFileName, String resultFileName, int corticalThreshold, int boneThreshold, int max_noise_size)
	{
		try (BufferedReader bufRead = new BufferedReader(new FileReader(imageFileName)))
		{
		    String line;
			int count = 0;
			
			line = bufRead.readLine(); 
			int imageWidth = Integer.parseInt(line);
			line = bufRead.readLine(); 
			int imageHeight = Integer.parseInt(line);
			short[][] imageBuffer = new short[1][imageWidth * imageHeight];
			
			while (line != null)
			{
				line = bufRead.readLine();
				if (line == null)
					break;				
				// A file with more than width*height values runs past the buffer and throws
				// ArrayIndexOutOfBoundsException, which is not caught here. A non-numeric line
				// throws NumberFormatException.
				imageBuffer[0][count] = Short.parseShort(line);
				count++;
			}
			
			// On a count mismatch nothing is stored, and Run2dTest returns without segmenting.
			if (count != imageWidth * imageHeight)
				return false;
			
			_bonesData = null;
			_corticalData = null;
			_imagesData = imageBuffer;
			_imageWidth = imageWidth;
			_imageHeight = imageHeight;
			_imageLength = imageBuffer.length;			
			_imageBoneThreshold = boneThreshold;
			_imageCorticalThreshold = corticalThreshold;
			// Markers with at most max_noise_size voxels are dropped. For example, max_noise_size
			// 4 keeps markers of 5 or more voxels.
			_minMarkerSize = max_noise_size + 1;
		} 
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Writes the result as text: the width, the height, then one label per voxel in slice, row and
	 * column order, each line ending in CRLF. Voxels without a label are written as 0.
	 */
	void Run2dTest_OutToFile(BonePWTResult result, String resultFileName)
	{
		try
		{
			short[][][] outData = new short[_imageLength][][];
                        int z, y;
			for (z = 0; z < _imageLength; z++)
			{
				outData[z] = new short[_imageHeight][];
				for (y = 0; y < _imageHeight; y++)
				{
					outData[z][y] = new short[_imageWidth];
				}
			}
			
                        BoneLabel boneLabel;
			for (int it = 0; it < result.Labels.length; it++)
			{
				boneLabel = result.Labels[it];
				outData[boneLabel.Position.z][boneLabel.Position.y][boneLabel.Position.x] = (short)boneLabel.Label;
			}
			
			FileWriter outFile = new FileWriter(resultFileName);
			BufferedWriter  bufWrite = new BufferedWriter(outFile);
			
			int imgNum, yidx, xidx;		    
			bufWrite.write(_imageWidth + "\r\n");
			bufWrite.write(_imageHeight + "\r\n");
			for (imgNum = 0; imgNum < _imageLength; imgNum++)
			{
				for (yidx = 0; yidx < _imageHeight; yidx++)
				{
					for (xidx = 0; xidx < _imageWidth; xidx++)
					{
						bufWrite.write(outData[imgNum][yidx][xidx] + "\r\n");
					}
				}
			}
			
		    bufWrite.close();
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
		    System.out.println("Usage: java ReadFile filename\n");
		    
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}		
	}
	
	/**
	 * Runs the same steps as Run on a single-slice test file and writes the labels to
	 * resultFileName. It returns without output if the input cannot be read or has the wrong
	 * number of values.
	 */
	public void Run2dTest(String imageFileName, String resultFileName, int corticalThreshold, int boneThreshold, int max_noise_size) throws Exception
	{
		if (!Run2dTest_InitializeImages(imageFileName, resultFileName, corticalThreshold, boneThreshold, max_noise_size))
			return;
		Vector<Vector<Point3i>> markers = new Vector<Vector<Point3i>>();
		Vector<Vector<Point3i>> falseMarkers = new Vector<Vector<Point3i>>();
		CandidatebonePoints boneCandidates = new CandidatebonePoints();
		Run_GenerateMarkers(markers, falseMarkers, _imagesData, _imageWidth, _imageHeight, _imageCorticalThreshold);
		falseMarkers = null;
		System.gc();
		Run_GenerateBonePoints(boneCandidates, markers, _imagesData, _imageWidth, _imageHeight, _imageBoneThreshold);
		System.gc();
		BonePWTResult result = Run_ComputeBoneLabels(boneCandidates, markers);

		Run2dTest_OutToFile(result, resultFileName);
	}	
}
