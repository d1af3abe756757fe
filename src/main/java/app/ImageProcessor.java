package app;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;

/**
 * Static helpers that read and build the samples of images, band by band. Band 3, where there is
 * one, is alpha.
 */
public class ImageProcessor {

	  public static int getWidth(Image image)
	  {
	      return image.getWidth(null);
	  }

	  public static int getHeight(Image image)
	  {
	      return image.getHeight(null);
	  }

	  public static ColorModel getColorModel(Image image)
	  {
	      return toBufferedImage(image).getColorModel();
	  }

	  /**
	   * Returns the image itself when it is a BufferedImage, else a copy drawn into one.
	   */
	  public static BufferedImage toBufferedImage(Image image)
	  {
	      if (image instanceof BufferedImage)
	          return (BufferedImage)image;
	      BufferedImage bufimage = new BufferedImage(getWidth(image), getHeight(image), BufferedImage.TYPE_INT_ARGB);
	      Graphics2D graphics = bufimage.createGraphics();
	      graphics.drawImage(image, 0, 0, null);
	      graphics.dispose();
	      return bufimage;
	  }

	  public static boolean isDataBytes(Image image)
	  {
	      return toBufferedImage(image).getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_BYTE;
	  }

	  /**
	   * One buffer of width * height samples per band; 16-bit samples keep their bit pattern.
	   */
	  public static short[][] getImageDataShort(Image image)
	  {
	      WritableRaster raster = toBufferedImage(image).getRaster();
	      short[][] data = new short[raster.getNumBands()][];
	      for (int band = 0; band < data.length; band++)
	      {
	          int[] samples = raster.getSamples(0, 0, raster.getWidth(), raster.getHeight(), band, (int[])null);
	          data[band] = new short[samples.length];
	          for (int p = 0; p < samples.length; p++)
	              data[band][p] = (short)samples[p];
	      }
	      return data;
	  }

	  public static short[] getDataShorts(Image image)
	  {
	      return getImageDataShort(image)[0];
	  }

	  public static int[] getDataInts(Image image)
	  {
	      WritableRaster raster = toBufferedImage(image).getRaster();
	      return raster.getSamples(0, 0, raster.getWidth(), raster.getHeight(), 0, (int[])null);
	  }

	  /**
	   * Builds an image with the color model whose band b holds data[b], read as unsigned bytes
	   * when dataByte is set and as unsigned shorts otherwise.
	   */
	  public static Image generateImageFromShortData(boolean dataByte, ColorModel cm, int width, int height, short[][] data)
	  {
	      WritableRaster raster = cm.createCompatibleWritableRaster(width, height);
	      int mask = dataByte ? 0xff : 0xffff;
	      for (int band = 0; band < raster.getNumBands() && band < data.length; band++)
	      {
	          int[] samples = new int[width * height];
	          for (int p = 0; p < samples.length; p++)
	              samples[p] = data[band][p] & mask;
	          raster.setSamples(0, 0, width, height, band, samples);
	      }
	      return new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null);
	  }

	  /**
	   * A new image of the same format where every sample s of band b becomes table[b][s].
	   */
	  public static Image ImageRemap(Image image, short[][] table)
	  {
	      short[][] data = getImageDataShort(image);
	      for (int band = 0; band < data.length; band++)
	      {
	          for (int p = 0; p < data[band].length; p++)
	              data[band][p] = table[band][data[band][p] & 0xffff];
	      }
	      return generateImageFromShortData(isDataBytes(image), getColorModel(image), getWidth(image), getHeight(image), data);
	  }

	  /**
	   * A new image of the same format, each sample the minimum of its band over the
	   * windowWidth * windowHeight window centred on it, clipped at the border.
	   */
	  public static Image ImageMinimum(Image image, int windowWidth, int windowHeight)
	  {
	      int width = getWidth(image);
	      int height = getHeight(image);
	      short[][] data = getImageDataShort(image);
	      short[][] minimum = new short[data.length][width * height];
	      for (int band = 0; band < data.length; band++)
	      {
	          for (int y = 0; y < height; y++)
	          {
	              for (int x = 0; x < width; x++)
	              {
	                  int value = Integer.MAX_VALUE;
	                  for (int wy = Math.max(0, y - windowHeight / 2); wy <= Math.min(height - 1, y + (windowHeight - 1) / 2); wy++)
	                  {
	                      for (int wx = Math.max(0, x - windowWidth / 2); wx <= Math.min(width - 1, x + (windowWidth - 1) / 2); wx++)
	                          value = Math.min(value, data[band][wy * width + wx] & 0xffff);
	                  }
	                  minimum[band][y * width + x] = (short)value;
	              }
	          }
	      }
	      return generateImageFromShortData(isDataBytes(image), getColorModel(image), width, height, minimum);
	  }
}
