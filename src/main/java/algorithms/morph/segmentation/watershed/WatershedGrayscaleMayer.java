package algorithms.morph.segmentation.watershed;

import algorithms.morph.ImageReconstruct;

import app.ImageProcessor;

import java.awt.Image;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.function.IntBinaryOperator;

/**
 * Meyer's flooding. Seeds carry their labels; voxels are taken from one queue per level, first in
 * first out within a level. A voxel whose labelled neighbours carry one label takes it and queues
 * its unqueued neighbours; one whose labelled neighbours carry two labels becomes WSHED and
 * queues nothing, so two basins never touch. A neighbour queued from a level already passed joins
 * the current level. Voxels are indexed z * width * height + y * width + x.
 */
public class WatershedGrayscaleMayer {

	  private int _width;
	  private int _height;
	  private int _depth;
	  private int[] _labels;
	  private int _labelCount;
	  private WatershedPixel[][][] _pixels;
	  private ArrayList<ArrayDeque<Long>> _queues;
	  // per basin, whether its token for the voxel was queued
	  private boolean[][] _queued;
	  // (basin, voxel) gives the queue of the basin's token for the voxel, or -1 for never
	  private IntBinaryOperator _order;
	  // 26 for the full neighbourhood, 6 for the face neighbours only
	  private int _neighbourCount;

	  /**
	   * 8 and 26 select the full neighbourhood, any other value the face neighbours only.
	   */
	  public WatershedGrayscaleMayer(int numberOfNeighbours)
	  {
	      _neighbourCount = (numberOfNeighbours == 8 || numberOfNeighbours == 26) ? 26 : 6;
	  }

	  /**
	   * 2D watershed of band 0, lowest values first, from the regional minima. Every pixel has an
	   * entry keyed "x,y".
	   */
	  public Hashtable<String, WatershedPixel> ProcessFilter(Image image)
	  {
	      int width = ImageProcessor.getWidth(image);
	      int height = ImageProcessor.getHeight(image);
	      RegionProcessFilterBuffer(new short[][] { ImageProcessor.getImageDataShort(image)[0] }, null, width, height);
	      Hashtable<String, WatershedPixel> pixels = new Hashtable<String, WatershedPixel>();
	      for (int y = 0; y < height; y++)
	          for (int x = 0; x < width; x++)
	              pixels.put(x + "," + y, _pixels[0][y][x]);
	      return pixels;
	  }

	  /**
	   * 3D watershed, lowest values first, flooding only where region is not 0 (everywhere when
	   * region is null). The seeds are the regional minima of input that lie inside the region.
	   */
	  public void RegionProcessFilterBuffer(short[][] input, short[][] region, int width, int height)
	  {
	      int plane = width * height;
	      int[] values = new int[input.length * plane];
	      int maxValue = 0;
	      for (int p = 0; p < values.length; p++)
	      {
	          values[p] = input[p / plane][p % plane] & 0xffff;
	          maxValue = Math.max(maxValue, values[p]);
	      }
	      begin(width, height, input.length, 1, maxValue + 1,
	          (basin, p) -> (region == null || region[p / plane][p % plane] != 0) ? values[p] : -1);
	      // label the regional minima: connected plateaus with no lower neighbour
	      boolean[] seen = new boolean[values.length];
	      ArrayList<Integer> plateau = new ArrayList<Integer>();
	      for (int p = 0; p < values.length; p++)
	      {
	          if (seen[p])
	              continue;
	          plateau.clear();
	          plateau.add(p);
	          seen[p] = true;
	          boolean minimum = true, inside = false;
	          for (int it = 0; it < plateau.size(); it++)
	          {
	              int point = plateau.get(it);
	              inside |= _order.applyAsInt(0, point) >= 0;
	              for (int ngbrIndex = 0; ngbrIndex < _neighbourCount; ngbrIndex++)
	              {
	                  int q = neighbour(point, ngbrIndex);
	                  if (q < 0)
	                      continue;
	                  if (values[q] < values[point])
	                      minimum = false;
	                  else if (values[q] == values[point] && !seen[q])
	                  {
	                      seen[q] = true;
	                      plateau.add(q);
	                  }
	              }
	          }
	          if (minimum && inside)
	          {
	              _labelCount++;
	              for (int point : plateau)
	                  if (_order.applyAsInt(0, point) >= 0)
	                      _labels[point] = _labelCount;
	          }
	      }
	      flood(null);
	  }

	  /**
	   * Every voxel of seeds that is not 0 starts with its value as label. Probability 0 is never
	   * flooded; the most probable voxels go first, 100 down to 1, then those at distance d from
	   * the background (probability -d), farthest first.
	   */
	  public void ProbabilityProcessFilterBuffer(short[][] seeds, short[][] probability, int width, int height, int maxProbability, int distanceLimit)
	  {
	      int plane = width * height;
	      int topLevel = maxProbability + distanceLimit;
	      begin(width, height, seeds.length, 1, topLevel + 1, (basin, p) -> {
	          int value = probability[p / plane][p % plane];
	          return (value == 0) ? -1 : topLevel - ((value > 0) ? value + distanceLimit : -value);
	      });
	      HashSet<Integer> labels = new HashSet<Integer>();
	      for (int p = 0; p < _labels.length; p++)
	      {
	          if (seeds[p / plane][p % plane] != 0)
	          {
	              _labels[p] = seeds[p / plane][p % plane];
	              labels.add(_labels[p]);
	          }
	      }
	      _labelCount = labels.size();
	      flood(null);
	  }

	  /**
	   * Each basin's seeds are the voxels where BasinData equals its Label. Its SpaceData value
	   * (1..255) is the level at which its token for a voxel is queued, 0 never; levels are drained
	   * from 255 down to 1. A basin without SpaceData keeps its seeds only.
	   */
	  public void BaysianProbabilityProcessFilterBuffer(ArrayList<BasinSpaceData> basins)
	  {
	      BasinSpaceData first = basins.isEmpty() ? new BasinSpaceData() : basins.get(0);
	      int plane = first.Width * first.Height;
	      begin(first.Width, first.Height, first.Depth, basins.size(), 256, (basin, p) -> {
	          short[][] space = basins.get(basin).SpaceData;
	          return (space == null || space[p / plane][p % plane] == 0) ? -1 : 255 - space[p / plane][p % plane];
	      });
	      for (BasinSpaceData basin : basins)
	      {
	          for (int p = 0; p < _labels.length; p++)
	          {
	              if (basin.BasinData[p / plane][p % plane] == basin.Label)
	                  _labels[p] = basin.Label;
	          }
	      }
	      _labelCount = basins.size();
	      int[] basinLabels = new int[basins.size()];
	      for (int basin = 0; basin < basinLabels.length; basin++)
	          basinLabels[basin] = basins.get(basin).Label;
	      flood(basinLabels);
	  }

	  /**
	   * The labels of the last run, indexed [z][y][x].
	   */
	  public WatershedPixel[][][] getPixelsMap3D()
	  {
	      return _pixels;
	  }

	  /**
	   * The number of basin labels of the last run plus one for the watershed label.
	   */
	  public int getLabelCount()
	  {
	      return _labelCount + 1;
	  }

	  private void begin(int width, int height, int depth, int basins, int levels, IntBinaryOperator order)
	  {
	      _width = width;
	      _height = height;
	      _depth = depth;
	      _labels = new int[width * height * depth];
	      Arrays.fill(_labels, WatershedCommon.INIT);
	      _labelCount = 0;
	      _queues = new ArrayList<ArrayDeque<Long>>();
	      for (int level = 0; level < levels; level++)
	          _queues.add(new ArrayDeque<Long>());
	      _queued = new boolean[basins][_labels.length];
	      _order = order;
	  }

	  // the voxel next to p in the volume of the last run, or -1 outside it
	  private int neighbour(int p, int ngbrIndex)
	  {
	      return ImageReconstruct.neighbour(p, ngbrIndex, _width, _height, _depth);
	  }

	  private void queueNeighbours(int p, int basin, int currentLevel)
	  {
	      for (int ngbrIndex = 0; ngbrIndex < _neighbourCount; ngbrIndex++)
	      {
	          int q = neighbour(p, ngbrIndex);
	          if (q < 0 || _queued[basin][q])
	              continue;
	          _queued[basin][q] = true;
	          int level = (_labels[q] == WatershedCommon.INIT) ? _order.applyAsInt(basin, q) : -1;
	          if (level >= 0)
	              _queues.get(Math.max(level, currentLevel)).add((long)basin * _labels.length + q);
	      }
	  }

	  // basinLabels gives the label of each basin's seeds; null when one basin holds every seed
	  private void flood(int[] basinLabels)
	  {
	      int size = _labels.length;
	      // every seed queues its neighbours for the basin whose label it carries
	      for (int basin = 0; basin < _queued.length; basin++)
	      {
	          for (int p = 0; p < size; p++)
	          {
	              if (_labels[p] > WatershedCommon.WSHED && (basinLabels == null || _labels[p] == basinLabels[basin]))
	                  queueNeighbours(p, basin, 0);
	          }
	      }
	      for (int level = 0; level < _queues.size(); level++)
	      {
	          ArrayDeque<Long> queue = _queues.get(level);
	          while (!queue.isEmpty())
	          {
	              long token = queue.poll();
	              int p = (int)(token % size);
	              if (_labels[p] != WatershedCommon.INIT)
	                  continue;
	              int label = WatershedCommon.WSHED;
	              boolean watershed = false;
	              for (int ngbrIndex = 0; ngbrIndex < _neighbourCount; ngbrIndex++)
	              {
	                  int q = neighbour(p, ngbrIndex);
	                  if (q >= 0 && _labels[q] > WatershedCommon.WSHED)
	                  {
	                      if (label == WatershedCommon.WSHED || label == _labels[q])
	                          label = _labels[q];
	                      else
	                          watershed = true;
	                  }
	              }
	              _labels[p] = watershed ? WatershedCommon.WSHED : label;
	              if (!watershed)
	                  queueNeighbours(p, (int)(token / size), level);
	          }
	      }
	      _pixels = new WatershedPixel[_depth][_height][_width];
	      for (int p = 0; p < size; p++)
	      {
	          WatershedPixel pixel = new WatershedPixel();
	          pixel.Label = _labels[p];
	          _pixels[p / (_width * _height)][p / _width % _height][p % _width] = pixel;
	      }
	      _queues = null;
	      _queued = null;
	  }
}
