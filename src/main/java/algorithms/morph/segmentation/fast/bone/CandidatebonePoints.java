/*
 * Append-only list of BonePoints kept in chunks of BlockLength slots, so adding never copies
 * earlier points; AddPoint fills chunks in order and GetPoint maps a flat index to chunk and slot.
 */
package algorithms.morph.segmentation.fast.bone;

import java.util.Vector;

public class CandidatebonePoints {

	  public Vector<BonePoint[]> BonePoints;
	  /**
	   * Must not change once points exist, since every index mapping depends on it.
	   */
	  public int BlockLength = 65536;
	  public int PointsCount;

	  public CandidatebonePoints()
	  {
	      BonePoints = new Vector<BonePoint[]>();
	      PointsCount = 0;
	  }

	  public void AddPoint(BonePoint value)
	  {
		  // Example: point 70000 lands in chunk 1, slot 4464.
		  int  arrayIndex = PointsCount / BlockLength;
		  int  pointIndex = PointsCount % BlockLength;

	      if (arrayIndex >= BonePoints.size())
	      {
	          BonePoint[] addArray = new BonePoint[BlockLength];
	          BonePoints.addElement(addArray);
	      }
	      BonePoint[] addArray = BonePoints.elementAt(arrayIndex);
	      addArray[pointIndex] = value;
	      PointsCount++;
	  }

	  public BonePoint GetPoint( int index)
	  {
	      if (index >= PointsCount)
	          return null;

	      int arrayIndex = index / BlockLength;
	      int pointIndex = index % BlockLength;
	      BonePoint[] addArray = BonePoints.elementAt(arrayIndex);
	      if(addArray == null) {
	    	  return null;
	      }
	      return addArray[pointIndex];
	  }

}
