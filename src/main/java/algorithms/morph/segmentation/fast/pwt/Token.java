/*
 * Immutable pairing of a candidate point with the index of the marker whose flood queued it; the
 * watershed stores these in its priority-level queues.
 */
package algorithms.morph.segmentation.fast.pwt;

import algorithms.morph.segmentation.fast.bone.BonePoint;

public class Token {
	
	  private BonePoint _point;
	  private int _markerIndex;
	 public BonePoint getPoint() {
		 return _point;
	 }
	  
	 public int getMarkerIndex() {
		 return _markerIndex;
	 }
	 
	 public Token(int markerIndex, BonePoint point)
     {
         _point = point;
         _markerIndex = markerIndex;
     }


}
