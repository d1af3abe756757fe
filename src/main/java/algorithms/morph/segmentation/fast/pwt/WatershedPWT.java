/*
 * Labels candidate bone voxels by flooding outward from markers over a 3D [z][y][x] board. Markers
 * carry label index plus one; candidates start unlabelled and are queued by their per-marker
 * probability in 256 FIFO levels, drained from 255 downward. A dequeued candidate takes its
 * labelled neighbours' common label, or becomes a watershed point where two labels meet, then
 * queues its unlabelled neighbours not yet visited for its marker at no higher than the current
 * level. Board and queues live in fields rebuilt by each Run.
 */
package algorithms.morph.segmentation.fast.pwt;

import algorithms.morph.segmentation.fast.bone.BonePoint;
import algorithms.morph.segmentation.fast.bone.CandidatebonePoints;

import java.util.Vector;

import org.jogamp.vecmath.Point3i;

public class WatershedPWT {
	  /**
	   * Voxel grid indexed [z][y][x]; cells without a marker or candidate stay null and are
	   * ignored by the flood.
	   */
	  private BonePoint[][][] _board;
	  /**
	   * True uses all 26 neighbour offsets, false only the first 6; change it only between runs.
	   */
	  private boolean _fullNeighbours;

	  /**
	   * Unlabelled candidate; marker labels start at 1 because they are marker index plus one,
	   * leaving 0 for watershed points.
	   */
	  public static int LABEL_INITIAL = -1;
	  public static int LABEL_WATERSHED = 0;
	  /**
	   * Highest queue index; 256 queues exist, so every FinalProbabilities value used as a
	   * priority must be in 0..255 or elementAt throws.
	   */
	  private static int MAX_PRIORITY = 255;
	  private Vector<Vector<Token>> _priorityQueue;

	  // (x, y, z) offsets: the first 6 are the face neighbours, the full set has 26
	  private int[] _neighbor3dLocations = new int[] 
	                            {
	                                0, 0, -1, -1, 0, 0, 0, -1, 0, 0, 0, 1, 1, 0, 0, 0, 1, 0,
	                                -1, -1, -1, 0, -1, -1, 1, -1, -1, -1, 0, -1, 1, 0, -1, -1, 1, -1, 0, 1, -1, 1, 1, -1,
	                                -1, -1, 0, 1, -1, 0, -1, 1, 0, 1, 1, 0,
	                                -1, -1, 1, 0, -1, 1, 1, -1, 1, -1, 0, 1, 1, 0, 1, -1, 1, 1, 0, 1, 1, 1, 1, 1
	                            };

	  public WatershedPWT()
	  {
		  this(false);
	  }

	  
	  public WatershedPWT(boolean fullNeighbours)
	  {
	      _fullNeighbours = fullNeighbours;
	  }

	  public boolean getNumberOfNeighbours() 
	  {
	      return _fullNeighbours;
	  }

	  public void setNumberOfNeighbours( boolean value)
	  {
	      _fullNeighbours = value;
	  }

	  private void Initialize( Vector<Vector<Point3i>> markers,
	           CandidatebonePoints boneCandidates, int imageWidth, int imageHeight,
	           int imageLength)
	  {
	      _board = new BonePoint[imageLength][][];
	      for (int z = 0; z < imageLength; z++)
	      {
	          _board[z] = new BonePoint[imageHeight][];
	          for (int y = 0; y < imageHeight; y++)
	          {
	              _board[z][y] = new BonePoint[imageWidth];
	          }
	      }

	      for (int markerIndex = 0; markerIndex < markers.size(); markerIndex++)
	      {
	          Vector<Point3i> marker = markers.elementAt(markerIndex);
	          int markerLabel = markerIndex + 1;
	          for (int pointIndex = 0; pointIndex < marker.size(); pointIndex++)
	          {
	        	  Point3i pt =  marker.elementAt(pointIndex);

	              BonePoint markerBonePoint = new BonePoint();
	              markerBonePoint.Position = pt;
	              markerBonePoint.Label = markerLabel;
	              // One visited flag per marker, so each marker's flood can queue a point at most
	              // once.
	              markerBonePoint.PWTVisited = new boolean[markers.size()];
	              _board[pt.z][pt.y][pt.x] = markerBonePoint;
	          }
	      }

	      // Candidates are placed after markers, so a candidate at a marker position replaces the
	      // marker entry on the board.
	      for (int it = 0; it < boneCandidates.PointsCount; it++)
	      {
	    	  BonePoint bonePoint = boneCandidates.GetPoint(it);

	          // Label and visited flags are reset on every Run; FinalProbabilities must already
	          // hold one entry per marker.
	          bonePoint.PWTVisited =new boolean[markers.size()];
	          bonePoint.Label = LABEL_INITIAL;
	          Point3i pt = bonePoint.Position;
	          _board[pt.z][pt.y][pt.x] = bonePoint;
	      }

	      _priorityQueue =new Vector<Vector<Token>>();
	      for (int index = 0; index <= MAX_PRIORITY; index++)
	      {
	          _priorityQueue.add(new Vector<Token>());
	      }
	  }

	  private void InitPriorityQueueFromMarker( Vector<Point3i> marker, int markerIndex,
	            int imageWidth, int imageHeight,
	            int imageLength)
	  {
	      int neighborSize;

	      if (_fullNeighbours)
	          neighborSize = 26;
	      else
	          neighborSize = 6;
	      int neighborLoopSize = neighborSize * 3;

	      for (int pointIndex = 0; pointIndex < marker.size(); pointIndex++)
	      {
	    	  Point3i testPoint = marker.elementAt(pointIndex);
	          
	          for (int ngbrIndex = 0; ngbrIndex < neighborLoopSize; ngbrIndex += 3)
	          {
	              int addX = testPoint.x + _neighbor3dLocations[ngbrIndex];
	              int addY = testPoint.y + _neighbor3dLocations[ngbrIndex + 1];
	              int addZ = testPoint.z + _neighbor3dLocations[ngbrIndex + 2];

	              if (addX < imageWidth && addY < imageHeight && addZ < imageLength
	            		  && addX >= 0 && addY >= 0 && addZ >= 0)
	              {
	            	  BonePoint testBonePoint = _board[addZ][addY][addX];

	                  // The LABEL_INITIAL test skips marker points, which have no
	                  // FinalProbabilities, and the visited flag stops a candidate next to several
	                  // points of one marker being queued twice for it.
	                  if (testBonePoint != null && testBonePoint.Label == LABEL_INITIAL
	                      && !testBonePoint.PWTVisited[markerIndex])
	                  {
	                      // The candidate's probability for this marker is its queue level, so
	                      // likelier points are flooded earlier.
	                      int priorityLevel = testBonePoint.FinalProbabilities[markerIndex];
	                      Vector<Token> queue = _priorityQueue.elementAt( priorityLevel);
	                      queue.add( new Token(markerIndex, testBonePoint));

	                      testBonePoint.PWTVisited[markerIndex] = true;
	                  }
	              }
	          }
	      }
	  }

	  private void InitializePriorityQueueFromMarkers(Vector<Vector<Point3i>> markers, int imageWidth, int imageHeight,
	           int  imageLength)
	  {
	      // Markers are seeded in index order, so at each level the seed tokens of lower-indexed
	      // markers are dequeued first.
	      for (int markerIndex = 0; markerIndex < markers.size(); markerIndex++)
	      {
	          InitPriorityQueueFromMarker(markers.elementAt(markerIndex), markerIndex, imageWidth,
	                  imageHeight, imageLength);
	      }
	  }

	  private void ProcessQueue( Vector<Token> queue,  int currentPriorityLevel,
	     int imageWidth, int imageHeight, int imageLength)
	  {
	      int neighborSize;
	      if (_fullNeighbours)
	          neighborSize = 26;
	      else
	          neighborSize = 6;

	      int neighborLoopSize = neighborSize * 3;

	      // The queue may grow while draining because neighbours are pushed at the current level
	      // into this same vector.
	      while (queue.size() != 0)
	      {
	    	  Token token = queue.remove(0);

	          // A point can hold one token per marker; once labelled by any of them the rest are
	          // dropped here.
	          if (token.getPoint().Label != LABEL_INITIAL)
	          {
	              continue;
	          }

	          BonePoint tokenBone = token.getPoint();
	          Point3i tokenPoint = tokenBone.Position;

	          int label = LABEL_WATERSHED;
	          boolean watershed = false;

	          for (int ngbrIndex = 0; ngbrIndex < neighborLoopSize; ngbrIndex += 3)
	          {
	              int addX = tokenPoint.x + _neighbor3dLocations[ngbrIndex];
	              int addY = tokenPoint.y + _neighbor3dLocations[ngbrIndex + 1];
	              int addZ = tokenPoint.z + _neighbor3dLocations[ngbrIndex + 2];

	              if (addX < imageWidth && addY < imageHeight && addZ < imageLength
	            		  && addX >= 0 && addY >= 0 && addZ >= 0)
	              {
	            	  BonePoint addBone = _board[addZ][addY][addX];

	                  if (addBone != null)
	                  {
	                      // Only positive labels count. Example: neighbours labelled 2 and 2 give
	                      // label 2; neighbours labelled 1 and 2 set watershed and stop further
	                      // label checks.
	                      if (addBone.Label > LABEL_WATERSHED && !watershed)
	                      {
	                          if (label == LABEL_WATERSHED || label == addBone.Label)
	                              label = addBone.Label;
	                          else
	                              watershed = true;
	                      }
	                  }
	              }
	          }

	          if (!watershed)
	          {
	              tokenBone.Label = label;
	              for (int ngbrIndex = 0; ngbrIndex < neighborLoopSize; ngbrIndex += 3)
	              {
	                  int addX = tokenPoint.x + _neighbor3dLocations[ngbrIndex];
	                  int addY = tokenPoint.y + _neighbor3dLocations[ngbrIndex + 1];
	                  int addZ = tokenPoint.z + _neighbor3dLocations[ngbrIndex + 2];

	                  if (addX < imageWidth && addY < imageHeight && addZ < imageLength
	                	  && addX >= 0 && addY >= 0 && addZ >= 0)
	                  {
	                	  BonePoint addBone = _board[addZ][addY][addX];

	                      // Neighbours are marked visited for the token's marker even when already
	                      // labelled, so this marker never reconsiders them.
	                      if (addBone != null
	                          && !addBone.PWTVisited[token.getMarkerIndex()])
	                      {
	                          addBone.PWTVisited[token.getMarkerIndex()] = true;
	                          if (addBone.Label == LABEL_INITIAL)
	                          {
	                              int addPriority = addBone.FinalProbabilities[token.getMarkerIndex()];
	                                  // Clamping keeps levels non-increasing: at level 200 a
	                                  // neighbour with probability 230 joins this queue in the
	                                  // same pass, one with 120 waits for level 120.
	                                  addPriority = Math.min(addPriority, currentPriorityLevel);

	                              Vector<Token> addQueue = _priorityQueue.elementAt(addPriority);
	                              addQueue.add( new Token(token.getMarkerIndex(), addBone));
	                          }
	                      }
	                  }
	              }
	          }
	          else
	          {
	              tokenBone.Label = LABEL_WATERSHED;
	          }
	      }
	  }

	  private void ProcessPriorityQueue(int imageWidth, int imageHeight, int imageLength)
	  {
	      // Levels run from 255 down to 1; level 0 is never drained, so points queued only there
	      // keep LABEL_INITIAL.
	      for (int curLevel = MAX_PRIORITY; curLevel > 0; curLevel--)
	      {
	          Vector<Token> queue = _priorityQueue.elementAt(curLevel);
	          if (queue.size() != 0)
	          {
	              ProcessQueue(queue, curLevel, imageWidth, imageHeight, imageLength);
	          }
	      }
	  }

	  private void ComputeLabels( Vector<Vector<Point3i>> markers,
	           CandidatebonePoints boneCandidates, int imageWidth, int imageHeight,
	           int imageLength)
	  {
	      // All markers are seeded before any draining so their floods compete level by level
	      // rather than one after another.
	      InitializePriorityQueueFromMarkers( markers, imageWidth, imageHeight,
	              imageLength);

	      ProcessPriorityQueue(imageWidth, imageHeight, imageLength);

	  }
	  
	  /**
	   * After Run each candidate's Label is marker index plus one, LABEL_WATERSHED where labels
	   * met, or LABEL_INITIAL if never reached.
	   */
	  public void Run( Vector<Vector<Point3i>> markers, 
	           CandidatebonePoints boneCandidates, int imageWidth, int imageHeight, int  imageLength)
	  {
	      Initialize(markers, boneCandidates, imageWidth, imageHeight, imageLength);
	      
	      ComputeLabels(markers, boneCandidates, imageWidth, imageHeight, imageLength);
	  }




}
