package algorithms.morph.segmentation;

import algorithms.morph.ImageReconstruct;
import algorithms.morph.ImposeMinimum;
import algorithms.morph.segmentation.watershed.BasinSpaceData;
import algorithms.morph.segmentation.watershed.WatershedCommon;
import algorithms.morph.segmentation.watershed.WatershedGrayscaleMayer;
import algorithms.morph.segmentation.watershed.WatershedPixel;

import app.ImageProcessor;

import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import loaders.FileInfo;

import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3i;

/**
 * Segments bone and cortical bone in CT slices by thresholding, morphological reconstruction and
 * watershed. The thresholds are kept in rescaled intensity units and mapped to the 0..255 scale on
 * each call. The neighbour count is passed unchanged to reconstruction, minimum imposing,
 * watershed and labeling.
 */
public class BoneSegmentation
{
    /**
     * The constructor accepts 4, 6, 8 or 26. The 3D labeling treats 8 and 26 as 26-connectivity
     * and anything else as 6-connectivity.
     */
    private int _numberOfNeighbours;
    /**
     * Kept in rescaled units. Every segmentation call maps it to 0..255 through the rescale
     * intercept and the image intensity range.
     */
    private int _boneThreshold;
    private int _corticalThreshold;

    /**
     * Constructor, the default number of neighbours used in processing is 8
     */
    public BoneSegmentation() throws Exception
    {
        this(8);
    }

    /**
     * Constructor,
     * <br>
     * @param
     * <br>
     * numberOfNeighbours The number of neighbours on the grid to use for processing.
     *             Valid values are: 4, 6, 8 and 26.
     *             Throws an exception if invalid value is passed in.
     */
    public BoneSegmentation(int numberOfNeighbours) throws Exception
    {
        // Only these four counts are accepted. Any other value throws before a field is set, so no
        // half-built instance is left.
        if((numberOfNeighbours != 8) && (numberOfNeighbours != 4) && (numberOfNeighbours != 6) && (numberOfNeighbours != 26))
        {
            throw new Exception("Invalid number of neighbour pixels to check. Valid values are 4 and 8.");
        }
        this._numberOfNeighbours = numberOfNeighbours;
        // Defaults in rescaled units: 140 for bone and 600 for cortical.
        this._boneThreshold = 140;
        this._corticalThreshold = 600;
    }

  
    /**
     * Gets the number of neighbouring pixels to check.
     * <br>
     * <br>
     * @return
     */
    public int getNumberOfNeighbours() 
    {
        return _numberOfNeighbours;
    }

    /**
     * Sets the number of neighbouring pixels to check. Valid values are 8 and 4,
     * <br>
     * and it defaults to 8. An exception is throws when an invalid value is set.
     * <br>
     * <br>
     * @param  value
     */
    public void setNumberOfNeighbours(int value) throws Exception
    {
        
        // The setter is narrower than the constructor: only 8 or 4 pass. Anything else throws and
        // leaves the current count unchanged.
        if((value != 8) && (value != 4))
        {
            throw new Exception("Invalid number of neighbour pixels to check. Valid values are 4 and 8.");
        }
        _numberOfNeighbours = value;
    }
        /**
         * Gets the threshold that distinguishes bone from other background materials.
         * <br>
         * <br>
         * @return
         */
        public int getBoneThreshold()
        {
            return _boneThreshold;
        }
        /**
         * Sets the threshold that distinguishes bone from other background materials.
         * <br>
         * <br>
         * @param  value
         */
        public void setBoneThreshold(int value) throws Exception
        {        
            // No range check. A value that maps above 255 leaves the bone mask empty, and one that
            // maps to 0 or below makes it full.
            _boneThreshold = value;
        }
        /**
         * Gets the threshold that distinguishes cortical bone from other bone materials.
         * <br>
         * <br>
         * @return
         */
        public int getCorticalThreshold()
        {
            return _corticalThreshold;
        }
        /**
         * Sets the threshold that distinguishes cortical bone from other bone materials.
         * <br>
         * <br>
         * @param  value
         */
        public void setCorticalThreshold(int value) throws Exception
        {
            _corticalThreshold = value;
        }

    /**
     * segment the image
     * @param image
     * @param imgInfo
     * @return
     */
    public Hashtable<String, WatershedPixel> BoneSegmentation(Image image, FileInfo imgInfo) throws Exception
    {
        // convert image to 255 range of intensities
        image = convertMedicalShortImageTo255(image);

        // Four bands of 256 entries, one lookup per band for every 0..255 value.
        short[][] mapTable = new short[4][256];
        int boneThreshold, corticalThreshold;

        if(imgInfo != null)
        {
            // Maps the rescaled threshold onto 0..255. Only the difference is cast, so a
            // fractional intercept is truncated before scaling. Example: 140 with intercept -1024
            // over a 4095 range gives 1164 * 255 / 4095, about 72.
            boneThreshold = (int)(_boneThreshold - imgInfo.rescaleIntercept) * 255 / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
            corticalThreshold = (int)(_corticalThreshold - imgInfo.rescaleIntercept) * 255 / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
        }
        else
        {
            // Without file info, fixed thresholds on the 0..255 scale are used.
            boneThreshold = 190;
            corticalThreshold = 210;
        }

        // Create temp image then threshold it on bone level using boneThreshold
        for(int chn = 0; chn < 3; chn++)
        {
          for(int i = 0; i < 256; i++)
          {
             mapTable[chn][i] = 0;
             // Bands 0..2 are binarised: values at or above the threshold become 255, everything
             // else 0. A threshold of 0 or below gives an all-255 mask.
             if(i >= boneThreshold)
             {
                 mapTable[chn][i] = 255;
             }

          }
        }
        for(int i = 0; i < 256; i++)
        {
            // Band 3 is the alpha band, kept fully opaque.
            mapTable[3][i] = 255;
        }
        
        Image candidateBonesMask = ImageProcessor.ImageRemap(image, mapTable);

        // Create temp image then threshold it on cortical level using corticalThreshold
        for(int chn = 0; chn < 3; chn++)
        {
          for(int i = 0; i < 256; i++)
          {
             mapTable[chn][i] = 0;
             // The cortical pass rewrites only bands 0..2. Band 3 still holds the 255s set for the
             // bone pass, which this reuse depends on.
             if(i >= corticalThreshold)
             {
                 mapTable[chn][i] = 255;
             }

          }
        }
        Image corticalMask = ImageProcessor.ImageRemap(image, mapTable);

        // and get image information
        short[][] imageData = ImageProcessor.getImageDataShort(image);
        int width = ImageProcessor.getWidth(image);
        int height = ImageProcessor.getHeight(image);
        ColorModel cm = ImageProcessor.getColorModel(image);

        //1- Compute the complement of the image
        for(int i=0;i < imageData[0].length; i++)
        {
            // The complement turns bright bone into dark minima, which the watershed floods from.
            // Example: 230 becomes 25.
            imageData[0][i] = (short)(255 - imageData[0][i]);
        }
        for(int i=1;i < imageData.length; i++)
        {
            // Index 3 is the alpha band and is not overwritten.
            if(i != 3)
            {
                // copy complement of first band to other bands, and exclude alpha band
                System.arraycopy(imageData[0], 0, imageData[i], 0, imageData[0].length);
            }
        }

        Image imageComplement = ImageProcessor.generateImageFromShortData(ImageProcessor.isDataBytes(image), cm, width, height, imageData);

        //2- Impose the minima of the cortical bone mask

        ImposeMinimum imposeMin = new ImposeMinimum(_numberOfNeighbours);
        // The cortical mask is imposed as the only minima of the complement, so the watershed
        // grows basins from the cortical regions.
        Image imposeMinImage = imposeMin.imposeMinimum(imageComplement, corticalMask);

        //3- Process the result of Step 2 by the watersheds algorithm
        WatershedGrayscaleMayer watershed = new WatershedGrayscaleMayer(_numberOfNeighbours);
        // BoneSegmentationTestImage looks pixels up in this map with "x,y" keys.
        Hashtable<String, WatershedPixel> basins = watershed.ProcessFilter(imposeMinImage);
        
        return basins;
    }

    /**
     * segment the image
     * @param image
     * @param imgInfo
     * @return
     */
    public Image BoneSegmentationTestImage(Image image, FileInfo imgInfo) throws Exception
    {
        // convert image to 255 range of intensities
        image = convertMedicalShortImageTo255(image);

        short[][] mapTable = new short[4][256];
        int boneThreshold, corticalThreshold;

        if(imgInfo != null)
        {
            // Same mapping onto 0..255 as in BoneSegmentation.
            boneThreshold = (int)(_boneThreshold - imgInfo.rescaleIntercept) * 255 / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
            corticalThreshold = (int)(_corticalThreshold - imgInfo.rescaleIntercept) * 255 / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
        }
        else
        {
            boneThreshold = 190;
            corticalThreshold = 210;
        }

        // Create temp image then threshold it on bone level using boneThreshold
        for(int chn = 0; chn < 3; chn++)
        {
          for(int i = 0; i < 256; i++)
          {
             mapTable[chn][i] = 0;
             if(i >= boneThreshold)
             {
                 mapTable[chn][i] = 255;
             }

          }
        }
        for(int i = 0; i < 256; i++)
        {
            mapTable[3][i] = 255;
        }
        
        Image bonesMask = ImageProcessor.ImageRemap(image, mapTable);

        // Create temp image then threshold it on cortical level using corticalThreshold
        for(int chn = 0; chn < 3; chn++)
        {
          for(int i = 0; i < 256; i++)
          {
             mapTable[chn][i] = 0;
             if(i >= corticalThreshold)
             {
                 mapTable[chn][i] = 255;
             }

          }
        }
        Image corticalMask = ImageProcessor.ImageRemap(image, mapTable);

        // and get image information
        short[][] imageData = ImageProcessor.getImageDataShort(image);
        int width = ImageProcessor.getWidth(image);
        int height = ImageProcessor.getHeight(image);
        ColorModel cm = ImageProcessor.getColorModel(image);

        //1- Compute the complement of the image
        for(int i=0;i < imageData[0].length; i++)
        {
            imageData[0][i] = (short)(255 - imageData[0][i]);
        }
        for(int i=1;i < imageData.length; i++)
        {
            if(i != 3)
            {
                // copy complement of first band to other bands, and exclude alpha band
                System.arraycopy(imageData[0], 0, imageData[i], 0, imageData[0].length);
            }
        }

        Image imageComplement = ImageProcessor.generateImageFromShortData(ImageProcessor.isDataBytes(image), cm, width, height, imageData);

        //2- Impose the minima of the cortical bone mask

        ImposeMinimum imposeMin = new ImposeMinimum(_numberOfNeighbours);
        Image imposeMinImage = imposeMin.imposeMinimum(imageComplement, corticalMask);

        //3- Process the result of Step 2 by the watersheds algorithm
        WatershedGrayscaleMayer watershed = new WatershedGrayscaleMayer(_numberOfNeighbours);
        Hashtable<String, WatershedPixel> basins = watershed.ProcessFilter(imposeMinImage);
        
        short[][] bonesData = ImageProcessor.getImageDataShort(bonesMask);
        short[][] corticalData = ImageProcessor.getImageDataShort(corticalMask);

        // connect gray level and label image
        short[] reconstructedData;
        ImageReconstruct reconstruct = new ImageReconstruct(_numberOfNeighbours);
        // Reconstructs the bone mask from the cortical mask as marker, so the result is bone
        // connected to cortical regions.
        reconstructedData = reconstruct.reconstructBuffer(bonesData[0], corticalData[0], width, height);

        // Remove Watershed separation pixels and generate flat tessellation
        WatershedPixel p;
        for(int y = 0; y < height; y++)
        {
            for(int x = 0; x < width; x++)
            {
                // Only reconstructed bone pixels are looked up. Each one must have an entry keyed
                // "x,y" in basins.
                if(reconstructedData[y * width + x] != 0)
                {
                    p = basins.get(x+","+y);
                    // Watershed separation pixels are cleared, which splits touching fragments
                    // apart.
                    if(p.Label == WatershedCommon.WSHED)
                    {
                        reconstructedData[y * width + x] = 0;
                    }
                }
            }
        }
        
        for(int i=0;i < imageData.length; i++)
        {
            if(i != 3)
            {
                // copy the reconstructed data to the band, and exclude alpha band
                System.arraycopy(reconstructedData, 0, bonesData[i], 0, bonesData[i].length);
            }
        }

        return ImageProcessor.generateImageFromShortData(ImageProcessor.isDataBytes(bonesMask), cm, width, height, bonesData);
    }



    /**
     * segment the images
     * @param images
     * @param imgInfos
     * @return
     */
    public Image[] boneSegmentationTestImage(Image[] images, FileInfo imgInfos[]) throws Exception
    {
        short[][] bonesData = new short[images.length][];
        short[][] corticalData = new short[images.length][];
        short[][] imagesData = new short[images.length][];
        short[][] data = null;

        // save the converted images
        Image[] images255 = new Image[images.length];

        // create a result to return
        BoneSegmentationResult result = new BoneSegmentationResult();
        result.CandidateBones = new Image[images.length];
        result.Cortical = new Image[images.length];
        result.Bones = new Image[images.length];

        // TODO: use the info of all infos

        // only imgInfos[0] is used
        FileInfo imgInfo = imgInfos[0];

        int boneThreshold = 0;
        int corticalThreshold = 0;

        // iterate on the images segmentation them and get their segmented regions
        for(int imgIndex = 0; imgIndex < images.length; imgIndex++)
        {
            // convert image to 255 range of intensities
            Image image = convertMedicalShortImageTo255(images[imgIndex]);
            images255[imgIndex] = image;

            data = ImageProcessor.getImageDataShort(image);
            imagesData[imgIndex] = data[0];

            short[][] mapTable = new short[4][256];
            if(imgInfo != null)
            {
                // imgInfo is fixed for the whole loop, so every slice gets the same mapped
                // thresholds.
                boneThreshold = (int)(_boneThreshold - imgInfo.rescaleIntercept) * 255 / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
                corticalThreshold = (int)(_corticalThreshold - imgInfo.rescaleIntercept) * 255 / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
            }
            else
            {
                boneThreshold = 190;
                corticalThreshold = 210;
            }

            // Create temp image then threshold it on bone level using boneThreshold
            for(int chn = 0; chn < 3; chn++)
            {
              for(int i = 0; i < 256; i++)
              {
                 mapTable[chn][i] = 0;
                 if(i >= boneThreshold)
                 {
                     mapTable[chn][i] = 255;
                 }
              }
            }
            for(int i = 0; i < 256; i++)
            {
                mapTable[3][i] = 255;
            }

            Image candidateBonesMask = ImageProcessor.ImageRemap(image, mapTable);
            result.CandidateBones[imgIndex] = candidateBonesMask;

            // get the data that represents the candidate bones mask in short format
            data = ImageProcessor.getImageDataShort(candidateBonesMask);

            bonesData[imgIndex] = data[0]; // only use the first component

            // Create temp image then threshold it on cortical level using corticalThreshold
            for(int chn = 0; chn < 3; chn++)
            {
              for(int i = 0; i < 256; i++)
              {
                 mapTable[chn][i] = 0;
                 if(i >= corticalThreshold)
                 {
                     mapTable[chn][i] = 255;
                 }

              }
            }
            // get the cortical mask( image remapped by cortical Threshold)
            Image corticalMask = ImageProcessor.ImageRemap(image, mapTable);
            result.Cortical[imgIndex] = corticalMask;

            // get the data that represents the cortical mask in short format
            data = ImageProcessor.getImageDataShort(corticalMask);
            corticalData[imgIndex] = data[0]; // only use the first component
        }

        // impose the cortical masks as minima on the 255 images
        ImposeMinimum imposeMinimum = new ImposeMinimum(_numberOfNeighbours);
        // get watershed volume input
        result.Bones = imposeMinimum.imposeMinimum(images255, result.Cortical);

        // Only result.Bones leaves this method; the other result fields are not returned.
        result.BoneThreshold = _boneThreshold;
        result.MappedBoneThreshold = boneThreshold;
        result.CorticalThreshold = _corticalThreshold;
        result.MappedCorticalThreshold = corticalThreshold;
        // return the result
        return result.Bones;
    }

    /**
     * Converts the image to the 255 range of intensities and scales it to the new size
     * @param image
     * @param newWidth
     * @param newHeight
     * @return
     */
    public Image convertMedicalShortImageTo255_Scaled(Image image, int newWidth, int newHeight)
    {
        // get image data as shorts
        short[] data = ImageProcessor.getDataShorts(image);

        // and get image information
        int width = ImageProcessor.getWidth(image);
        int height = ImageProcessor.getHeight(image);

        // Create 255 short image
        BufferedImage bufimage = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);
        short[][] imageData = ImageProcessor.getImageDataShort(bufimage);

        int[] sum = new int[imageData[0].length];
        int[] count = new int[imageData[0].length];

        int x, y, p, newX, newY, newIndex;
        for(y = 0; y < height; y++)
        {
            // Nearest-row mapping onto the new size. Example: height 512 to 256 sends rows 2 and 3
            // to row 1.
            newY = (y * newHeight) / height;
            for(x = 0; x < width; x++)
            {
                p = y * width + x;
                int value = data[p];
                if(value < 0) value += 65536;
                newX = (x * newWidth) / width;

                newIndex = newY * newWidth + newX;
                // Each source value is first scaled from 16 bits to 0..255, then summed into its
                // target cell.
                sum[newIndex] += (short)(value * 255 / 65535);
                count[newIndex]++;
            }
        }

        for(p = 0; p < imageData[0].length; p++)
        {
            // Target cells hit by no source pixel, as when enlarging, stay 0.
            if(count[p] != 0)
            {
                imageData[0][p] = (short)(sum[p] / count[p]);
            }
        }

        ColorModel cm = ImageProcessor.getColorModel(bufimage);

        for(int l = 1; l < imageData.length; l++)
        {
            if(l != 3)
            {
                // copy first band to other bands, and exclude alpha band
                System.arraycopy(imageData[0], 0, imageData[l], 0, imageData[0].length);
            }
        }

        return ImageProcessor.generateImageFromShortData(ImageProcessor.isDataBytes(bufimage), cm, newWidth, newHeight, imageData);
    }

    /**
     * Converts the image to the 255 range of intensities
     * @param image
     * @return
     */
    public Image convertMedicalShortImageTo255(Image image)
    {
        // get image data as shorts
        short[] data = ImageProcessor.getDataShorts(image);

        // and get image information
        int width = ImageProcessor.getWidth(image);
        int height = ImageProcessor.getHeight(image);
        
        // Create 255 short image
        BufferedImage bufimage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        short[][] imageData = ImageProcessor.getImageDataShort(bufimage);

        int p;
        // Assumes the input holds width * height samples, since imageData is allocated from the
        // same size.
        for(p = 0; p < data.length; p++)
        {
            int value = data[p];
            // The sample is read as unsigned 16-bit: -1 becomes 65535.
            if(value < 0) value += 65536;
            // Example: 65535 gives 255, and 32768 gives 127. The largest product, 65535 * 255,
            // still fits in an int.
            imageData[0][p] = (short)(value * 255 / 65535);
        }

        ColorModel cm = ImageProcessor.getColorModel(bufimage);

        // Band 0 is copied to the colour bands so that the image is grey; index 3 is alpha and is
        // skipped.
        for(int l = 1; l < imageData.length; l++)
        {
            if(l != 3)
            {
                // copy first band to other bands, and exclude alpha band
                System.arraycopy(imageData[0], 0, imageData[l], 0, imageData[0].length);
            }
        }

        return ImageProcessor.generateImageFromShortData(ImageProcessor.isDataBytes(bufimage), cm, width, height, imageData);
    }


    /**
     * Converts every image to the 255 range of intensities, replacing it in the array
     * @param images
     * @return
     */
    private Image[] convertMedicalShortImagesTo255(Image[] images)
    {
        for(int i = 0; i < images.length; i++)
        {
            images[i] = convertMedicalShortImageTo255(images[i]);
        }

        return images;
    }

    /**
     * Segment the image into bones and cortical
     * @param image
     * @param imgInfo
     * @return
     */
    public BoneSegmentationResult BoneSegmentationImage(Image image, FileInfo imgInfo) throws Exception
    {
        // TODO: convert image from original to 255 only if it is not already 255

        // convert image to 255 range of intensities
        image = convertMedicalShortImageTo255(image);

        short[][] mapTable = new short[4][256];
        int boneThreshold, corticalThreshold;

        if(imgInfo != null)
        {
            // Same mapping onto 0..255 as in BoneSegmentation.
            boneThreshold = (int)(_boneThreshold - imgInfo.rescaleIntercept) * 255 / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
            corticalThreshold = (int)(_corticalThreshold - imgInfo.rescaleIntercept) * 255 / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
        }
        else
        {
            boneThreshold = 190;
            corticalThreshold = 210;
        }

        // Create temp image then threshold it on bone level using boneThreshold
        for(int chn = 0; chn < 3; chn++)
        {
          for(int i = 0; i < 256; i++)
          {
             mapTable[chn][i] = 0;
             if(i >= boneThreshold)
             {
                 mapTable[chn][i] = 255;
             }

          }
        }
        for(int i = 0; i < 256; i++)
        {
            mapTable[3][i] = 255;
        }
        
        Image bonesMask = ImageProcessor.ImageRemap(image, mapTable);

        // Create temp image then threshold it on cortical level using corticalThreshold
        for(int chn = 0; chn < 3; chn++)
        {
          for(int i = 0; i < 256; i++)
          {
             mapTable[chn][i] = 0;
             if(i >= corticalThreshold)
             {
                 mapTable[chn][i] = 255;
             }

          }
        }
        Image corticalMask = ImageProcessor.ImageRemap(image, mapTable);

        // and get image information
        short[][] imageData = ImageProcessor.getImageDataShort(image);
        int width = ImageProcessor.getWidth(image);
        int height = ImageProcessor.getHeight(image);
        ColorModel cm = ImageProcessor.getColorModel(image);

        short[][] bonesData = ImageProcessor.getImageDataShort(bonesMask);
        short[][] corticalData = ImageProcessor.getImageDataShort(corticalMask);

        // connect gray level and label image
        short[] reconstructedData;
        ImageReconstruct reconstruct = new ImageReconstruct(_numberOfNeighbours);
        // Bone pixels connected to cortical pixels survive the reconstruction; bone regions
        // without cortical are dropped.
        reconstructedData = reconstruct.reconstructBuffer(bonesData[0], corticalData[0], width, height);

        for(int i=0;i < imageData.length; i++)
        {
            if(i != 3)
            {
                // copy the reconstructed data to the band, and exclude alpha band
                System.arraycopy(reconstructedData, 0, bonesData[i], 0, bonesData[i].length);
            }
        }

        Image bonesCorticalMask = ImageProcessor.generateImageFromShortData(ImageProcessor.isDataBytes(bonesMask), cm, width, height, bonesData);

        BoneSegmentationResult result = new BoneSegmentationResult();
        result.CandidateBones = new Image[1];
        result.CandidateBones[0] = bonesMask;
        result.Cortical = new Image[1];
        result.Cortical[0] = corticalMask;
        result.Bones = new Image[1];
        result.Bones[0] = bonesCorticalMask;
        result.BoneThreshold = _boneThreshold;
        result.MappedBoneThreshold = boneThreshold;
        result.CorticalThreshold = _corticalThreshold;
        result.MappedCorticalThreshold = corticalThreshold;

        return result;
    }

    /**
     * Segment a series of images into bones and cortical
     * @param images
     * @param imgInfos
     * @return
     */
    public BoneSegmentationResult BoneSegmentationImage(Image[] images, FileInfo[] imgInfos) throws Exception
    {
        // TODO: convert image from original to 255 only if it is not already 255

        short[][] bonesData = new short[images.length][];
        short[][] corticalData = new short[images.length][];
        short[][] data = null;
        int width = 0;
        int height = 0;
        ColorModel cm = null;
        boolean dataByte = true;
        int numOfComponents = 0;

        // create a result to return
        BoneSegmentationResult result = new BoneSegmentationResult();
        result.CandidateBones = new Image[images.length];
        result.Cortical = new Image[images.length];
        result.Bones = new Image[images.length];

        // TODO: use the info of all infos

        // only imgInfos[0] is used
        FileInfo imgInfo = imgInfos[0];

        int boneThreshold = 0;
        int corticalThreshold = 0;

        // iterate on the images getting their segmented regions
        for(int imgIndex = 0; imgIndex < images.length; imgIndex++)
        {
            // convert image to 255 range of intensities
            Image imageT = convertMedicalShortImageTo255(images[imgIndex]);

            // Thresholds are applied to the result of ImageMinimum with 5 and 5, not to the
            // converted slice itself.
            Image image = ImageProcessor.ImageMinimum(imageT, 5, 5);

            // and get image information
            width = ImageProcessor.getWidth(image);
            height = ImageProcessor.getHeight(image);
            cm = ImageProcessor.getColorModel(image);
            dataByte = ImageProcessor.isDataBytes(image);

            short[][] mapTable = new short[4][256];
            if(imgInfo != null)
            {
                boneThreshold = (int)(_boneThreshold - imgInfo.rescaleIntercept) * 255 / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
                corticalThreshold = (int)(_corticalThreshold - imgInfo.rescaleIntercept) * 255 / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
            }
            else
            {
                boneThreshold = 190;
                corticalThreshold = 210;
            }

            // Create temp image then threshold it on bone level using boneThreshold
            for(int chn = 0; chn < 3; chn++)
            {
              for(int i = 0; i < 256; i++)
              {
                 mapTable[chn][i] = 0;
                 if(i >= boneThreshold)
                 {
                     mapTable[chn][i] = 255;
                 }
              }
            }
            for(int i = 0; i < 256; i++)
            {
                mapTable[3][i] = 255;
            }

            Image candidateBonesMask = ImageProcessor.ImageRemap(image, mapTable);
            result.CandidateBones[imgIndex] = candidateBonesMask;

            // get the data that represents the candidate bones mask in short format
            data = ImageProcessor.getImageDataShort(candidateBonesMask);
            // The last slice's format is used for all slices when the output images are built.
            numOfComponents = data.length;

            bonesData[imgIndex] = data[0]; // only use the first component

            // Create temp image then threshold it on cortical level using corticalThreshold
            for(int chn = 0; chn < 3; chn++)
            {
              for(int i = 0; i < 256; i++)
              {
                 mapTable[chn][i] = 0;
                 if(i >= corticalThreshold)
                 {
                     mapTable[chn][i] = 255;
                 }

              }
            }
            // get the cortical mask( image remapped by cortical Threshold)
            Image corticalMask = ImageProcessor.ImageRemap(image, mapTable);
            result.Cortical[imgIndex] = corticalMask;

            // get the data that represents the cortical mask in short format
            data = ImageProcessor.getImageDataShort(corticalMask);
            corticalData[imgIndex] = data[0]; // only use the first component
        }

        // save the cortical data before we reconstruct it
        data = new short[numOfComponents][width * height];
        for(int imgIndex = 0; imgIndex < images.length; imgIndex++)
        {
            for(int i=0;i < data.length; i++)
            {
                if(i != 3)
                {
                    // copy the cortical data to the band, and exclude alpha band
                    System.arraycopy(corticalData[imgIndex], 0, data[i], 0, data[i].length);
                }
            }

            // Built from corticalData before reconstructBuffer receives it, so these images hold
            // the thresholded cortical masks.
            result.Cortical[imgIndex] = ImageProcessor.generateImageFromShortData(dataByte, cm, width, height, data);
        }

        // connect bones and cortical together
        short[][] reconstructedData = null;

        ImageReconstruct reconstruct = new ImageReconstruct(_numberOfNeighbours);
        // Reconstructs in 3D across all slices, so cortical regions in one slice can keep
        // connected bone in the next.
        reconstructedData = reconstruct.reconstructBuffer(bonesData, corticalData, width, height, images.length);

        // convert result buffers to images
        data = new short[numOfComponents][width * height];
        for(int imgIndex = 0; imgIndex < images.length; imgIndex++)
        {
            for(int i=0;i < data.length; i++)
            {
                if(i != 3)
                {
                    // copy the reconstructed data to the band, and exclude alpha band
                    System.arraycopy(reconstructedData[imgIndex], 0, data[i], 0, data[i].length);
                }
            }

            result.Bones[imgIndex] = ImageProcessor.generateImageFromShortData(dataByte, cm, width, height, data);
        }

        result.BoneThreshold = _boneThreshold;
        result.MappedBoneThreshold = boneThreshold;
        result.CorticalThreshold = _corticalThreshold;
        result.MappedCorticalThreshold = corticalThreshold;
        // return the result
        return result;
    }

    public BoneFragmentsSegmentationResult boneFragmentsSegmentationImage(Image[] images, FileInfo imgInfos[], boolean generateOutInfo) throws Exception
    {
        // TODO: we should remove duplicate code between this method and BoneSegmentationImage.
        // TODO: I should introduce a generic method for converting images to specific formats
        // TODO: I should use a generic method for calculating the reconstruct buffers.

        // (1) *** Bones buffers. short[][]
        short[][] bonesData = new short[images.length][];
        // (2) *** Cortical mask buffers. short[][]
        short[][] corticalData = new short[images.length][];
        // (3) *** Images 255 short. may be used to restore missing mappings of intensities
        short[][] imagesData = new short[images.length][];

        short[][] data = null;

        // get the first image information and assume that all images are of the same format
        int width = 0;
        int height = 0;
        ColorModel cm = null;
        boolean dataByte = true;
        int numOfComponents = 0;

        // create a result to return
        BoneFragmentsSegmentationResult result = new BoneFragmentsSegmentationResult();
        
        // TODO: use the info of all infos

        // only imgInfos[0] is used
        FileInfo imgInfo = imgInfos[0];

        int boneThreshold = 0;
        int corticalThreshold = 0;

        if(generateOutInfo)
        {
            result.CandidateBones = new Image[images.length];
            result.Cortical = new Image[images.length];
            result.Bones = new Image[images.length];
            result.Imposed = new Image[images.length];
        }

        // iterate on the images getting their segmented regions (prepare (1) Bones buffers and (2) Cortical mask buffers)
        for(int imgIndex = 0; imgIndex < images.length; imgIndex++)
        {
            // convert image to 255 range of intensities
            Image image = convertMedicalShortImageTo255(images[imgIndex]);
            
            // get short buffers of each image
            data = ImageProcessor.getImageDataShort(image);
            imagesData[imgIndex] = data[0];

            // and get image information
            width = ImageProcessor.getWidth(image);
            height = ImageProcessor.getHeight(image);
            cm = ImageProcessor.getColorModel(image);
            dataByte = ImageProcessor.isDataBytes(image);

            short[][] mapTable = new short[4][256];
            if(imgInfo != null)
            {
                boneThreshold = (int)(_boneThreshold - imgInfo.rescaleIntercept) * 255 / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
                corticalThreshold = (int)(_corticalThreshold - imgInfo.rescaleIntercept) * 255 / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
            }
            else
            {
                boneThreshold = 190;
                corticalThreshold = 210;
            }
            
            //*************************************
            // We need two threshold marks:
            //        1- above it object range starts
            //        2- above it cortical starts
            //*************************************

            // 1- threshold above the bone threshold to capture all the substance above it;
            //    get this image as Candidate Bones in the results
            for(int chn = 0; chn < 3; chn++)
            {
              for(int i = 0; i < 256; i++)
              {
                 mapTable[chn][i] = 0;
                 if(i >= boneThreshold)
                 {
                     mapTable[chn][i] = 255;
                 }
              }
            }
            for(int i = 0; i < 256; i++)
            {
                mapTable[3][i] = 255;
            }

            Image candidateBonesMask = ImageProcessor.ImageRemap(image, mapTable);

            if(generateOutInfo)
            {
                result.CandidateBones[imgIndex] = candidateBonesMask;
            }

            // 2- get the data that represents the candidate bones mask in short format
            //     and save (1) Bones buffers.
            data = ImageProcessor.getImageDataShort(candidateBonesMask);
            numOfComponents = data.length;

            bonesData[imgIndex] = data[0]; // only use the first component

            // 3- Threshold it on cortical level using corticalThreshold
            //    get this image as Cortical in the results
            for(int chn = 0; chn < 3; chn++)
            {
              for(int i = 0; i < 256; i++)
              {
                 mapTable[chn][i] = 0;
                 if(i >= corticalThreshold)
                 {
                     mapTable[chn][i] = 255;
                 }

              }
            }

            Image corticalMask = ImageProcessor.ImageRemap(image, mapTable);

            if(generateOutInfo)
            {
                result.Cortical[imgIndex] = corticalMask;
            }

            // 4- get the data that represents the cortical mask in short format
            //     and save (2) corticalData buffer.
            data = ImageProcessor.getImageDataShort(corticalMask);
            corticalData[imgIndex] = data[0]; // only use the first component
        }

        //  save the boundary cortical regions before we reconstruct it,
        //   we need a copy because the reconstruction modifies the sent buffer
        short[][] corticalDataSave = new short[images.length][];
        // Taken before reconstructBuffer gets corticalData, so the minima imposed below come from
        // the thresholded cortical mask.
        for(int i = 0; i < corticalDataSave.length; i++)
        {
            corticalDataSave[i] = new short[corticalData[i].length];

            System.arraycopy(corticalData[i], 0, corticalDataSave[i], 0, corticalData[i].length);
        }

        // 4) *** Reconstructed buffers. short[][]

        short[][] reconstructedData = null;

        ImageReconstruct reconstruct = new ImageReconstruct(_numberOfNeighbours);
        // After this, corticalData may no longer match the thresholded mask; corticalDataSave is
        // what carries it on.
        reconstructedData = reconstruct.reconstructBuffer(bonesData, corticalData, width, height, images.length);

        // 4-1- get the images of the reconstructed buffer
        if(generateOutInfo)
        {
            data = new short[numOfComponents][width * height];
            for(int imgIndex = 0; imgIndex < images.length; imgIndex++)
            {
                for(int i=0;i < data.length; i++)
                {
                    if(i != 3)
                    {
                        // copy the reconstructed data to the band, and exclude alpha band
                        System.arraycopy(reconstructedData[imgIndex], 0, data[i], 0, data[i].length);
                    }
                }

                result.Bones[imgIndex] = ImageProcessor.generateImageFromShortData(dataByte, cm, width, height, data);
            }
        }

        // impose the saved cortical regions as minima on the 255 images
        ImposeMinimum imposeMinimum = new ImposeMinimum(_numberOfNeighbours);
        // Imposes the saved cortical regions as minima on the 0..255 slices.
        short[][] imposeData = imposeMinimum.imposeMinimumBuffer(imagesData, corticalDataSave, width, height, images.length, 255, 0);

        if(generateOutInfo)
        {
            data = new short[numOfComponents][width * height];
            for(int imgIndex = 0; imgIndex < images.length; imgIndex++)
            {
                for(int i=0;i < data.length; i++)
                {
                    if(i != 3)
                    {
                        // copy the imposed data to the band, and exclude alpha band
                        System.arraycopy(imposeData[imgIndex], 0, data[i], 0, data[i].length);
                    }
                }

                result.Imposed[imgIndex] = ImageProcessor.generateImageFromShortData(dataByte, cm, width, height, data);
            }
        }

        // watershed input volume will be the imposed buffer
        // watershed background volume will be the reconstructed buffer
        // result of watershed will be fragments
        WatershedGrayscaleMayer watershedMayer = new WatershedGrayscaleMayer(_numberOfNeighbours);
        // Fragments grow from the imposed minima and stay within the reconstructed bone.
        watershedMayer.RegionProcessFilterBuffer(imposeData, reconstructedData, width, height);

        // get the result information
        result.WatershedResult = watershedMayer.getPixelsMap3D();
        // One label is taken off the watershed label count.
        result.NumberOfFragments = watershedMayer.getLabelCount() - 1;

        result.BoneThreshold = _boneThreshold;
        result.MappedBoneThreshold = boneThreshold;
        result.CorticalThreshold = _corticalThreshold;
        result.MappedCorticalThreshold = corticalThreshold;
        // return the result
        return result;
    }

    public BoneFragmentsSegmentationResult boneFragmentsSegmentationImage(Image[] images, FileInfo[] imgInfos, short[][] boneRegion, short[][] fragmentsMarker, boolean generateOutInfo) throws Exception
    {
        // TODO: we should remove duplicate code between this method and BoneSegmentationImage.
        // TODO: I should introduce a generic method for converting images to specific formats
        // TODO: I should use a generic method for calculating the reconstruct buffers.

        // (3) *** Images 255 short. may be used to restore missing mappings of intensities
        short[][] imagesData = new short[images.length][];

        short[][] data = null;

        // get the first image information and assume that all images are of the same format
        int width = 0;
        int height = 0;
        ColorModel cm = null;
        boolean dataByte = true;
        int numOfComponents = 0;

        // create a result to return
        BoneFragmentsSegmentationResult result = new BoneFragmentsSegmentationResult();
        
        // TODO: use the info of all infos

        // only imgInfos[0] is used
        FileInfo imgInfo = imgInfos[0];

        int boneThreshold = 0;
        int corticalThreshold = 0;

        // iterate on the images converting them to 255 to prepare (3) *** Images 255 short. buffers.
        for(int imgIndex = 0; imgIndex < images.length; imgIndex++)
        {
            // convert image to 255 range of intensities
            Image image = convertMedicalShortImageTo255(images[imgIndex]);
            
            // get short buffers of each image
            data = ImageProcessor.getImageDataShort(image);
            imagesData[imgIndex] = data[0];

            // get numComponents, width, height, cm and data type information of the images
            numOfComponents = data.length;
            width = ImageProcessor.getWidth(image);
            height = ImageProcessor.getHeight(image);
            cm = ImageProcessor.getColorModel(image);
            dataByte = ImageProcessor.isDataBytes(image);
        }

        if(generateOutInfo)
        {
            // boneRegion must hold images.length slices of width * height values.
            result.Bones = new Image[images.length];

            data = new short[numOfComponents][width * height];
            for(int imgIndex = 0; imgIndex < images.length; imgIndex++)
            {
                for(int i=0;i < data.length; i++)
                {
                    if(i != 3)
                    {
                        // copy the bone region to the band, and exclude alpha band
                        System.arraycopy(boneRegion[imgIndex], 0, data[i], 0, data[i].length);
                    }
                }

                result.Bones[imgIndex] = ImageProcessor.generateImageFromShortData(dataByte, cm, width, height, data);
            }
        }

        // impose the fragments markers as minima on the 255 images
        ImposeMinimum imposeMinimum = new ImposeMinimum(_numberOfNeighbours);
        // fragmentsMarker is imposed as the minima, so it must match the slice count and size of
        // imagesData.
        short[][] imposeData = imposeMinimum.imposeMinimumBuffer(imagesData, fragmentsMarker, width, height, images.length, 255, 0);

        if(generateOutInfo)
        {
            result.Imposed = new Image[images.length];

            data = new short[numOfComponents][width * height];
            for(int imgIndex = 0; imgIndex < images.length; imgIndex++)
            {
                for(int i=0;i < data.length; i++)
                {
                    if(i != 3)
                    {
                        // copy the imposed data to the band, and exclude alpha band
                        System.arraycopy(imposeData[imgIndex], 0, data[i], 0, data[i].length);
                    }
                }

                result.Imposed[imgIndex] = ImageProcessor.generateImageFromShortData(dataByte, cm, width, height, data);
            }
        }

        // watershed input volume will be the imposed buffer
        // watershed background volume will be the bone region
        // result of watershed will be fragments
        WatershedGrayscaleMayer watershedMayer = new WatershedGrayscaleMayer(_numberOfNeighbours);
        // Fragments grow from the caller's markers and stay within the caller's bone region.
        watershedMayer.RegionProcessFilterBuffer(imposeData, boneRegion, width, height);

        // get the result information
        result.WatershedResult = watershedMayer.getPixelsMap3D();
        result.NumberOfFragments = watershedMayer.getLabelCount() - 1;

        result.BoneThreshold = _boneThreshold;
        // No thresholding happens in this overload. The mapped thresholds are reported as a fixed
        // 128.
        result.MappedBoneThreshold = 128;
        result.CorticalThreshold = _corticalThreshold;
        result.MappedCorticalThreshold = 128;
        // return the result
        return result;
    }

    /**
     * Removes labeled fragments that are mostly covered by a larger object in a neighbouring slice,
     * checking along the z, x and y directions
     * @param slicesData
     * @param width
     * @param height
     */
    private void segmentConnectedFragments(short[][] slicesData, int width, int height)
    {
        // Runs the slice check three times: over z slices, over x columns seen as y–z planes, and
        // over y rows seen as x–z planes. Each pass works on copies, because
        // segmentConnectedFragmentsSlice relabels its buffers in place.
        short[] preslice = new short[slicesData[0].length];
        short[] slice = new short[slicesData[0].length];
        short[] postslice = new short[slicesData[0].length];

        // The first and last index along each axis is never checked, because it lacks one of its
        // two neighbours.
        for(int i = 1; i < slicesData.length - 1; i++)
        {
            System.arraycopy(slicesData[i - 1], 0, preslice, 0, preslice.length);
            System.arraycopy(slicesData[i], 0, slice, 0, slice.length);
            System.arraycopy(slicesData[i + 1], 0, postslice, 0, postslice.length);

            segmentConnectedFragmentsSlice(preslice, slice, postslice, width, height);
            // Only the pixels cleared in the copy are written back. Elsewhere slicesData keeps its
            // own values, not the labels of the copy.
            for(int y = 0, line; y < height; y++)
            {
                line = y * width;
                for(int x = 0; x < width; x++)
                {
                    if(slice[line + x] == 0)
                    {
                        slicesData[i][line + x] = 0;
                    }
                }
            }
        }

        int depth = slicesData.length;
        preslice = new short[height * depth];
        slice = new short[height * depth];
        postslice = new short[height * depth];
        for(int i = 1; i < width - 1; i++)
        {
            for(int y = 0; y < height; y++)
            {
                for(int z = 0; z < depth; z++)
                {
                    // Column i becomes a plane with depth as its width, indexed y * depth + z.
                    // That is why depth and height are passed as width and height below.
                    preslice[y * depth + z] = slicesData[z][y * width + i - 1];
                    slice[y * depth + z] = slicesData[z][y * width + i];
                    postslice[y * depth + z] = slicesData[z][y * width + i + 1];
                }
            }

            segmentConnectedFragmentsSlice(preslice, slice, postslice, depth, height);
            for(int y = 0; y < height; y++)
            {
                for(int z = 0; z < depth; z++)
                {
                    if(slice[y * depth + z] == 0)
                    {
                        slicesData[z][y * width + i] = 0;
                    }
                }
            }
        }

        depth = slicesData.length;
        preslice = new short[width * depth];
        slice = new short[width * depth];
        postslice = new short[width * depth];
        for(int i = 1; i < height - 1; i++)
        {
            for(int x = 0; x < width; x++)
            {
                for(int z = 0; z < depth; z++)
                {
                    // Row i becomes a plane with depth as its width, indexed x * depth + z. It is
                    // passed as depth by width.
                    preslice[x * depth + z] = slicesData[z][(i - 1) * width + x];
                    slice[x * depth + z] = slicesData[z][i * width + x];
                    postslice[x * depth + z] = slicesData[z][(i + 1) * width + x];
                }
            }

            segmentConnectedFragmentsSlice(preslice, slice, postslice, depth, width);
            for(int x = 0; x < width; x++)
            {
                for(int z = 0; z < depth; z++)
                {
                    if(slice[x * depth + z] == 0)
                    {
                        slicesData[z][i * width + x] = 0;
                    }
                }
            }
        }
    }

    /**
     *
     * @param preslice
     * @param slice
     * @param postslice
     * @param width
     * @param height
     */
    private void segmentConnectedFragmentsSlice(short[] preslice, short[] slice, short[] postslice, int width, int height)
    {
        Vector<Integer> presliceAreas = new Vector<Integer>();
        Vector<Integer> sliceAreas = new Vector<Integer>();
        Vector<Integer> postsliceAreas = new Vector<Integer>();
        
        // All three buffers are relabeled in place. The area lists are indexed by these labels,
        // with entry 0 for the background.
        labelObjects(preslice, width, height, _numberOfNeighbours, presliceAreas);
        // sliceCount is one past the last label, so the loop below visits every object.
        int sliceCount = labelObjects(slice, width, height, _numberOfNeighbours, sliceAreas);
        labelObjects(postslice, width, height, _numberOfNeighbours, postsliceAreas);

        // A neighbour object must be more than 1.5 times larger, both than this object and than
        // the counted overlap, before this object is cleared.
        double ratioThreshold = 1.5;

        for(int sliceObjectLabel = 1; sliceObjectLabel < sliceCount; sliceObjectLabel++)
        {
            // Objects under 20 pixels are never cleared here.
            if(sliceAreas.elementAt(sliceObjectLabel) < 20) continue;

            int intersectionLabel;
            int intersectionArea = 0;
            boolean stopChecking = false;
            // check with preslice
            intersectionLabel = -1;
            for(int y = 0, line; y < height && !stopChecking; y++)
            {
                line = y * width;
                for(int x = 0; x < width && !stopChecking; x++)
                {
                    if(slice[line + x] == sliceObjectLabel && preslice[line + x] != 0)
                    {
                        if(intersectionLabel == -1)
                        {
                            intersectionLabel = preslice[line + x];
                        }
                        else if(intersectionLabel != preslice[line + x])
                        {
                            // Overlapping two different objects in the neighbour ends all checks
                            // for this object. It is then kept, and the post slice is not looked
                            // at.
                            stopChecking = true;
                        }
                        else
                        {
                            intersectionArea++;
                        }
                    }
                }
            }

            if(!stopChecking)
            {
                // Example: an object of 40 pixels against a neighbour of 100 pixels with 30
                // counted overlap gives ratios 2.5 and 3.3, so it is cleared.
                if(intersectionLabel != -1 && presliceAreas.elementAt(intersectionLabel) / (double)sliceAreas.elementAt(sliceObjectLabel) > ratioThreshold && presliceAreas.elementAt(intersectionLabel) / (double)intersectionArea > ratioThreshold)
                {
                    for(int y = 0, line; y < height; y++)
                    {
                        line = y * width;
                        for(int x = 0; x < width; x++)
                        {
                            if(slice[line + x] == sliceObjectLabel)
                            {
                                slice[line + x] = 0;
                            }
                        }
                    }
                }
                else
                {
                    // check with postslice
                    intersectionArea = 0;
                    // The post slice is checked only when the pre slice neither cleared the object
                    // nor overlapped two labels.
                    stopChecking = false;
                    intersectionLabel = -1;
                    for(int y = 0, line; y < height && !stopChecking; y++)
                    {
                        line = y * width;
                        for(int x = 0; x < width && !stopChecking; x++)
                        {
                            if(slice[line + x] == sliceObjectLabel && postslice[line + x] != 0)
                            {
                                if(intersectionLabel == -1)
                                {
                                    intersectionLabel = postslice[line + x];
                                }
                                else if(intersectionLabel != postslice[line + x])
                                {
                                    stopChecking = true;
                                }
                                else
                                {
                                    intersectionArea++;
                                }
                            }
                        }
                    }

                    if(!stopChecking)
                    {
                        if(intersectionLabel != -1 && postsliceAreas.elementAt(intersectionLabel) / (double)sliceAreas.elementAt(sliceObjectLabel) > ratioThreshold && postsliceAreas.elementAt(intersectionLabel) / (double)intersectionArea > ratioThreshold)
                        {
                            for(int y = 0, line; y < height; y++)
                            {
                                line = y * width;
                                for(int x = 0; x < width; x++)
                                {
                                    if(slice[line + x] == sliceObjectLabel)
                                    {
                                        slice[line + x] = 0;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private int labelObjects(short[] data, int width, int height, int connectivity, Vector<Integer> areas)
    {
        // The first four pairs are the edge neighbours and the last four the diagonals.
        // Connectivity 4 uses the prefix and 8 the whole table.
        final int[] locations =
            {
                 // x y
                 0, -1,
                -1, 0,
                 1, 0,
                 0, 1,

                -1, -1,
                 1, -1,
                -1, 1,
                 1, 1
            };

        Vector<Point> checkPoints = new Vector<Point>();

        // find all unlabeled pixels and seed them with new labels
        int nextLabel = 1;
        int totalPixels = (width * height);

        // flip all the mask pixels to be labeled objects
        for(int i = 0; i < totalPixels; i++)
        {
            // Negating turns every mask pixel into an unvisited marker below 0, while background
            // stays 0. The fill writes positive labels over the markers, so mask values must be
            // positive on entry, and data holds labels afterwards.
            data[i] = (short)-data[i];
        }

        int locationEntitySize = 2;
        int locationsSize = locationEntitySize * connectivity;

        // the area of every label, label 0 is the background
        areas.add(0);

        for(int y = 0, line; y < height; y++)
        {
            line = y * width;
            for(int x = 0, seedIndex; x < width; x++)
            {
                seedIndex = line + x;
                // if this pixel has not been visited before, add it to the check points
                if(data[seedIndex] < 0)
                {
                    checkPoints.add(new Point(x, y));
                    // The seed is labeled before it is pushed, so it is not pushed again by a
                    // neighbour.
                    data[seedIndex] = (short)nextLabel;
                    nextLabel++;

                    int area = 0;

                    // fill the whole area (mask)
                    while(checkPoints.size() > 0)
                    {
                        // Taking from the end makes this a stack-based fill. The order does not
                        // change which pixels get the label or the area counted.
                        int index = checkPoints.size() - 1;
                        Point testPoint = checkPoints.elementAt(index);
                        checkPoints.removeElementAt(index);
                        
                        area++;

                        for(int i = 0, addX, addY; i < locationsSize; i += locationEntitySize)
                        {
                            addX = testPoint.x + locations[i];
                            addY = testPoint.y + locations[i + 1];

                            if(addX < width && addY < height && addX >= 0 && addY >= 0)
                            {
                                // Pixels are labeled when pushed, not when popped. Each pixel is
                                // therefore pushed once and counted once in area.
                                if(data[addY * width + addX] < 0)
                                {
                                    // mark the connectd pixel with the correct label
                                    data[addY * width + addX] = data[seedIndex];
                                    checkPoints.add(new Point(addX, addY));
                                }
                            }
                        }
                    }

                    areas.add(area);
                }
            }
        }

        // Returns one past the last label given. areas then holds that many entries, with index 0
        // for the background.
        return nextLabel;
    }

    private int labelObjects(short[][] data, int width, int height, int connectivity, Vector<Integer> volumes)
    {
        // The first six triples are the face neighbours and the rest the edge and corner
        // neighbours. 6-connectivity uses the prefix; 26 uses the whole table.
        final int[] locations =
            {
                 // x y z
                 0, 0, -1,
                -1, 0, 0,
                 0, -1, 0,
                 0, 0, 1,

                 1, 0, 0,
                 0, 1, 0,
                -1, -1, -1,
                 0, -1, -1,

                 1, -1, -1,
                -1, 0, -1,
                 1, 0, -1,
                -1, 1, -1,

                 0, 1, -1,
                 1, 1, -1,
                -1, -1, 0,
                 1, -1, 0,

                -1, -1, 1,
                 0, -1, 1,
                 1, -1, 1,
                -1, 0, 1,

                 1, 0, 1,
                -1, 1, 1,
                 0, 1, 1,
                 1, 1, 1,

                -1, 1, 0,
                 1, 1, 0,
            };

        Vector<Point3d> checkPoints = new Vector<Point3d>();

        // find all unlabeled pixels and seed them with new labels
        int nextLabel = 1;
        int totalPixels = (width * height);

        // flip all the mask pixels to be labeled objects
        for(int z = 0; z < data.length; z++)
        {
            for(int i = 0; i < totalPixels; i++)
            {
                // Same negation as the 2D labeling. Mask values must be positive on entry, and the
                // volume holds labels 1..n afterwards.
                data[z][i] = (short)-data[z][i];
            }
        }

        int locationEntitySize = 3;
        int numberOfNeighbours;
        // In 3D, 8 is read as 26-connectivity, and 4 or 6 as face connectivity only.
        if(connectivity == 26 || connectivity == 8)
        {
            numberOfNeighbours = 26;
        }
        else
        {
            numberOfNeighbours = 6;
        }
        int locationsSize = locationEntitySize * numberOfNeighbours;

        // the volume of every label, label 0 is the background
        volumes.add(0);

        for(int z = 0; z < data.length; z++)
        {
            for(int y = 0, line; y < height; y++)
            {
                line = y * width;
                for(int x = 0, seedIndex; x < width; x++)
                {
                    seedIndex = line + x;
                    // if this pixel has not been visited before, add it to the check points
                    if(data[z][seedIndex] < 0)
                    {
                        checkPoints.add(new Point3d(x, y, z));
                        // Labeled before pushing, so each voxel enters the stack once and is
                        // counted once in volume.
                        data[z][seedIndex] = (short)nextLabel;
                        nextLabel++;
        
                        int volume = 0;
        
                        // fill the whole area (mask)
                        while(checkPoints.size() > 0)
                        {
                            int index = checkPoints.size() - 1;
                            Point3d testPoint = checkPoints.elementAt(index);
                            checkPoints.removeElementAt(index);
                            
                            volume++;
        
                            for(int i = 0, addX, addY, addZ; i < locationsSize; i += locationEntitySize)
                            {
                                addX = (int)testPoint.x + locations[i];
                                addY = (int)testPoint.y + locations[i + 1];
                                addZ = (int)testPoint.z + locations[i + 2];
        
                                if(addX < width && addY < height && addZ < data.length && addX >= 0 && addY >= 0 && addZ >= 0)
                                {
                                    if(data[addZ][addY * width + addX] < 0)
                                    {
                                        // mark the connectd pixel with the correct label
                                        data[addZ][addY * width + addX] = data[z][seedIndex];
                                        checkPoints.add(new Point3d(addX, addY, addZ));
                                    }
                                }
                            }
                        }
        
                        volumes.add(volume);
                    }
                }
            }
        }

        // One past the last label. volumes then has that many entries, indexed by label.
        return nextLabel;
    }

    private void removeSmallObjects(short[][] data, int width, int height, Vector<Integer> volumes, int threshold)
    {
        // remove all the labeled objects that has size less than or equal to the sent threshold
        for(int i = 0; i < volumes.size(); i++)
        {
            // volumes is indexed by label, so i is the label to clear. Entry 0 is the background
            // with volume 0, and clearing it changes nothing. A threshold of 300 removes objects
            // of 1 to 300 voxels. Each removed label costs one full pass over the volume.
            if(volumes.elementAt(i) <= threshold)
            {
                // remove
                for(int z = 0; z < data.length; z++)
                {
                    for(int y = 0; y < height; y++)
                    {
                        for(int x = 0; x < width; x++)
                        {
                            if(data[z][y * width + x] == i)
                            {
                                data[z][y * width + x] = 0;
                            }
                        }
                    }
                }
            }
        }
    }

    private void removeTouchedBoundaryPixels(short[][] data, int width, int height)
    {
        // The same 26-neighbour table as the labeling; only the full table is used here.
        final int[] locations =
            {
                 // x y z
                 0, 0, -1,
                -1, 0, 0,
                 0, -1, 0,
                 0, 0, 1,

                 1, 0, 0,
                 0, 1, 0,
                -1, -1, -1,
                 0, -1, -1,

                 1, -1, -1,
                -1, 0, -1,
                 1, 0, -1,
                -1, 1, -1,

                 0, 1, -1,
                 1, 1, -1,
                -1, -1, 0,
                 1, -1, 0,

                -1, -1, 1,
                 0, -1, 1,
                 1, -1, 1,
                -1, 0, 1,

                 1, 0, 1,
                -1, 1, 1,
                 0, 1, 1,
                 1, 1, 1,

                -1, 1, 0,
                 1, 1, 0,
            };

        // Zeroes every voxel that has a 26-neighbour with a different non-zero value.
        int locationEntitySize = 3;
        int numberOfNeighbours = 26;
        int locationsSize = locationEntitySize * numberOfNeighbours;

        int depth = data.length;
        for(int z = 0; z < depth; z++)
        {
            for(int y = 0; y < height; y++)
            {
                for(int x = 0; x < width; x++)
                {
                    int refIndex = y * width + x;
                    for(int i = 0; i < locationsSize; i += locationEntitySize)
                    {
                        int addX = x + locations[i];
                        int addY = y + locations[i + 1];
                        int addZ = z + locations[i + 2];

                        if(addX < width && addY < height && addZ < depth && addX >= 0 && addY >= 0 && addZ >= 0)
                        {
                            int index = addY * width + addX;
                            // The volume is changed in place, in scan order. A voxel zeroed
                            // earlier reads as 0, not as a different label. Often only the side of
                            // a boundary met first in the scan is cleared, and the voxel across
                            // from it is kept.
                            if(data[addZ][index] != 0 && data[addZ][index] != data[z][refIndex])
                            {
                                // remove
                                data[z][refIndex] = 0;

                                // break the connectivity loop
                                break;
                            }
                        }
                    }
                }
            }
        }
    }


    public BoneFragmentsSegmentationResult boneFragmentsSegmentationImageDistanceProbability(Image[] images, FileInfo imgInfos[], boolean generateOutInfo) throws Exception
    {
        // TODO: we should remove duplicate code between this method and BoneSegmentationImage.
        // TODO: I should introduce a generic method for converting images to specific formats
        // TODO: I should use a generic method for calculating the reconstruct buffers.

        // (1) *** Bones buffers. short[][]
        short[][] bonesData = new short[images.length][];
        // (2) *** Cortical mask buffers. short[][]
        short[][] corticalData = new short[images.length][];
        // (3) *** Images 255 short. may be used to restore missing mappings of intensities
        short[][] imagesData = new short[images.length][];

        short[][] data = null;

        // get the first image information and assume that all images are of the same format
        int width = 0;
        int height = 0;
        ColorModel cm = null;
        boolean dataByte = true;
        int numOfComponents = 0;

        // create a result to return
        BoneFragmentsSegmentationResult result = new BoneFragmentsSegmentationResult();
        
        // TODO: use the info of all infos

        // only imgInfos[0] is used
        FileInfo imgInfo = imgInfos[0];

        int boneThreshold = 0;
        int corticalThreshold = 0;

        if(generateOutInfo)
        {
            result.CandidateBones = new Image[images.length];
            result.Cortical = new Image[images.length];
            result.Bones = new Image[images.length];
        }

        // iterate on the images getting their segmented regions (1) *** Bones buffers. short[][] and (2) *** Cortical mask buffers. short[][]
        for(int imgIndex = 0; imgIndex < images.length; imgIndex++)
        {
            // convert image to 255 range of intensities
            Image image = convertMedicalShortImageTo255(images[imgIndex]);
            
            // get short buffers of each image
            data = ImageProcessor.getImageDataShort(image);
            imagesData[imgIndex] = data[0];

            // and get image information
            width = ImageProcessor.getWidth(image);
            height = ImageProcessor.getHeight(image);
            cm = ImageProcessor.getColorModel(image);
            dataByte = ImageProcessor.isDataBytes(image);

            short[][] mapTable = new short[4][256];
            if(imgInfo != null)
            {
                boneThreshold = (int)(_boneThreshold - imgInfo.rescaleIntercept) * 255 / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
                corticalThreshold = (int)(_corticalThreshold - imgInfo.rescaleIntercept) * 255 / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
            }
            else
            {
                boneThreshold = 190;
                corticalThreshold = 210;
            }

            // Create temp image then threshold it on bone level using boneThreshold
            for(int chn = 0; chn < 3; chn++)
            {
              for(int i = 0; i < 256; i++)
              {
                 mapTable[chn][i] = 0;
                 if(i >= boneThreshold)
                 {
                     mapTable[chn][i] = 255;
                 }
              }
            }
            for(int i = 0; i < 256; i++)
            {
                mapTable[3][i] = 255;
            }

            Image candidateBonesMask = ImageProcessor.ImageRemap(image, mapTable);
            if(generateOutInfo)
            {
                result.CandidateBones[imgIndex] = candidateBonesMask;
            }

            // get the data that represents the candidate bones mask in short format
            data = ImageProcessor.getImageDataShort(candidateBonesMask);
            numOfComponents = data.length;

            bonesData[imgIndex] = data[0]; // only use the first component

            // Create temp image then threshold it on cortical level using corticalThreshold
            for(int chn = 0; chn < 3; chn++)
            {
              for(int i = 0; i < 256; i++)
              {
                 mapTable[chn][i] = 0;
                 if(i >= corticalThreshold)
                 {
                     mapTable[chn][i] = 255;
                 }

              }
            }
            // get the cortical mask( image remapped by cortical Threshold)
            Image corticalMask = ImageProcessor.ImageRemap(image, mapTable);
            if(generateOutInfo)
            {
                result.Cortical[imgIndex] = corticalMask;
            }

            // get the data that represents the cortical mask in short format
            data = ImageProcessor.getImageDataShort(corticalMask);
            corticalData[imgIndex] = data[0]; // only use the first component
        }

        //  save the boundary cortical regions before we reconstruct it
        short[][] corticalDataSave = new short[images.length][];
        // Taken before reconstructBuffer gets corticalData. This copy serves as the distance walls
        // and is then relabeled into the seed regions.
        for(int i = 0; i < corticalDataSave.length; i++)
        {
            corticalDataSave[i] = new short[corticalData[i].length];
            System.arraycopy(corticalData[i], 0, corticalDataSave[i], 0, corticalData[i].length);
        }

        // connect bones and cortical together
        short[][] reconstructedData = null;

        ImageReconstruct reconstruct = new ImageReconstruct(_numberOfNeighbours);
        reconstructedData = reconstruct.reconstructBuffer(bonesData, corticalData, width, height, images.length);

        // get the images of the reconstructed buffer
        if(generateOutInfo)
        {
            data = new short[numOfComponents][width * height];
            for(int imgIndex = 0; imgIndex < images.length; imgIndex++)
            {
                for(int i=0;i < data.length; i++)
                {
                    if(i != 3)
                    {
                        // copy the reconstructed data to the band, and exclude alpha band
                        System.arraycopy(reconstructedData[imgIndex], 0, data[i], 0, data[i].length);
                    }
                }

                result.Bones[imgIndex] = ImageProcessor.generateImageFromShortData(dataByte, cm, width, height, data);
            }
        }

        // Calculate distance from background using the reconstructed data with the cortical regions as walls
        int maxDistance = 15;
        // Always 26-connected, whatever neighbour count was configured. Cortical voxels act as
        // walls that distances never cross.
        short[][] distance = generateDistances(reconstructedData, corticalDataSave, width, height, 26, maxDistance);
        
        // get the images of the distance scaled to 255 by the max distance
        if(generateOutInfo)
        {
            result.Distance = new Image[images.length];

            data = new short[numOfComponents][width * height];
            for(int imgIndex = 0; imgIndex < images.length; imgIndex++)
            {
                // get the distance data
                System.arraycopy(distance[imgIndex], 0, data[0], 0, data[0].length);

                // map it to a 255 scale
                for(int y = 0; y < height; y++)
                {
                    for(int x = 0; x < width; x++)
                    {
                        int index = y * width + x;
                        if(data[0][index] < 0) data[0][index] = 0;
                        // Negative labels are shown as 0, and distances are scaled so maxDistance
                        // reaches 255. Example: 7 gives 7 * 255 / 15 = 119.
                        data[0][index] = (short)Math.min(255, data[0][index] * 255 / maxDistance);
                    }
                }

                // set the distance data to all color components
                for(int i = 1; i < data.length; i++)
                {
                    if(i != 3)
                    {
                        // copy distance data to the band, and exclude alpha band
                        System.arraycopy(data[0], 0, data[i], 0, data[i].length);
                    }
                }

                result.Distance[imgIndex] = ImageProcessor.generateImageFromShortData(dataByte, cm, width, height, data);
            }
        }

        // remove all the cortical regions that has size up to 300 voxels
        Vector<Integer> volumes = new Vector<Integer>();
        labelObjects(corticalDataSave, width, height, _numberOfNeighbours, volumes);
        // Leaves labeled cortical regions larger than 300 voxels as watershed seeds. Their labels
        // may have gaps.
        removeSmallObjects(corticalDataSave, width, height, volumes, 300);


        // calculate probability data to guide watershed
        short[][] probability = generateWatershedProbability(distance, imagesData, reconstructedData, boneThreshold, corticalThreshold, width, height, maxDistance/2);

        // watershed seeds are the labeled cortical regions, guided by the probability buffer
        WatershedGrayscaleMayer watershedMayer = new WatershedGrayscaleMayer(_numberOfNeighbours);
        // Seeds are the labeled cortical regions left after noise removal.
        watershedMayer.ProbabilityProcessFilterBuffer(corticalDataSave, probability, width, height, 100, maxDistance/2);

        // get the result information
        result.WatershedResult = watershedMayer.getPixelsMap3D();
        result.NumberOfFragments = watershedMayer.getLabelCount() - 1;

        result.BoneThreshold = _boneThreshold;
        result.MappedBoneThreshold = boneThreshold;
        result.CorticalThreshold = _corticalThreshold;
        result.MappedCorticalThreshold = corticalThreshold;
        // return the result
        return result;
    }

    /**
     * generate distance from background
     * @param data
     * @param wall
     * @param width
     * @param height
     * @param numberOfNeighbours
     * @param maxDistance
     * @return
     */
    private short[][] generateDistances(short[][] data, short[][] wall, int width, int height, int numberOfNeighbours, int maxDistance)
    {
        // create distance buffer for each slice
        int depth = data.length;
        // Result values: -1 background, 1..maxDistance the ring distance, -2 queued past
        // maxDistance, and 0 for walls and voxels that no ring reached.
        short[][] distances = new short[depth][width * height];

        short backgroundLabel = -1;
        short markLabel = -2;
        short unprocessedDistanceLabel = 0;
        
        labelBackground(data, distances, width, height, numberOfNeighbours, backgroundLabel);

        short dist = 1;
        // The separator is compared by reference, not by value. Each time it reaches the front,
        // one ring is finished and dist grows by one.
        Point3i separator = new Point3i(-1, -1, -1);
        // get all distance points
        // 1- get all the points in the background that has a connection to pixel of a non background
        Vector<Point3i> points = new Vector<Point3i>();
        initDistancePoints(points, distances, wall, width, height, numberOfNeighbours, backgroundLabel, markLabel);

        // This first separator closes ring 1, which is the seeds that touch the background.
        points.add(separator);
        
        // 2- start processing points
        while(points.size() > 0)
        {
            // process point

            // get the next point
            Point3i distPoint = points.get(0);
            // Taking from the front keeps the queue in ring order. Points added while ring dist is
            // processed land behind the next separator and get dist + 1. Once ring maxDistance is
            // done the loop breaks, and the points still queued keep -2.
            points.remove(0);

            // if point is not a separator
            if(distPoint != separator)
            {
                // mark the new point as processed with the distance
                distances[distPoint.z][distPoint.y * width + distPoint.x] = dist;

                // from this point get the next adjacent non background points and put them in the points vector
                addNextDistancePointsToList(distPoint, points, distances, wall, width, height, numberOfNeighbours, unprocessedDistanceLabel, markLabel);
            }
            else
            {
                // process break point

                // break the process if the vector is empty or we reached max distance
                if(points.size() == 0 || dist >= maxDistance) break;

                // increment the looping distance
                dist++;

                // send a separator
                points.add(separator);
            }
        }

        return distances;
    }

    /**
     * Labels the background connected to the first voxel
     * @param data
     * @param labeled
     * @param width
     * @param height
     * @param numberOfNeighbours
     * @param backgroundLabel
     */
    private void labelBackground(short[][] data, short[][] labeled, int width, int height, int numberOfNeighbours, short backgroundLabel)
    {
        // The first six triples are the face neighbours. A count of 6 walks only those; 26 walks
        // the whole table.
        final int[] locations =
            {
                 // x y z
                 0, 0, -1,
                -1, 0, 0,
                 0, -1, 0,
                 0, 0, 1,

                 1, 0, 0,
                 0, 1, 0,
                -1, -1, -1,
                 0, -1, -1,

                 1, -1, -1,
                -1, 0, -1,
                 1, 0, -1,
                -1, 1, -1,

                 0, 1, -1,
                 1, 1, -1,
                -1, -1, 0,
                 1, -1, 0,

                -1, -1, 1,
                 0, -1, 1,
                 1, -1, 1,
                -1, 0, 1,

                 1, 0, 1,
                -1, 1, 1,
                 0, 1, 1,
                 1, 1, 1,

                -1, 1, 0,
                 1, 1, 0,
            };

        // Unlabeled cells are already 0, so a background label of 0 could not be told apart from
        // them; the fill is skipped.
        if(backgroundLabel == 0) return;

        Vector<Point3i> checkPoints = new Vector<Point3i>();

        int depth = data.length;

        int addX, addY, addZ;

        int totalPixels = (width * height);

        int locationEntitySize = 3;
        int locationsSize = locationEntitySize * numberOfNeighbours;

        // add all connected background of the first pixel to the label
        checkPoints.add(new Point3i(0, 0, 0));
        // Voxel (0,0,0) is labeled background without looking at data, so the fill assumes that
        // corner lies outside the object. Only zero voxels connected to it through the given
        // neighbours become background. Enclosed zero voxels do not, and they later receive
        // distances like object voxels.
        labeled[0][0] = backgroundLabel;

        while(checkPoints.size() > 0)
        {
            int index = checkPoints.size() - 1;
            Point3i testPoint = checkPoints.elementAt(index);
            checkPoints.removeElementAt(index);
            
            // where are located the neighbors of this element?
            for(int i = 0; i < locationsSize; i += locationEntitySize)
            {
                addX = testPoint.x + locations[i];
                addY = testPoint.y + locations[i + 1];
                addZ = testPoint.z + locations[i + 2];

                // The bounds test comes before indexing, so neighbours outside the volume are
                // skipped rather than wrapped.
                if(addX < width && addY < height && addZ < depth && addX >= 0 && addY >= 0 && addZ >= 0)
                {
                    // property of neighbouring background
                    if(data[addZ][addY * width + addX] == 0 && labeled[addZ][addY * width + addX] != backgroundLabel)
                    {
                        // mark the connectd pixel with the correct label
                        labeled[addZ][addY * width + addX] = backgroundLabel;

                        checkPoints.add(new Point3i(addX, addY, addZ));
                    }
                }
            }
        }
    }

    /**
     * Marks and collects the non background, non wall points that touch the background
     * @param points
     * @param distances
     * @param wall
     * @param width
     * @param height
     * @param numberOfNeighbours
     * @param backgroundLabel
     * @param markLabel
     */
    private void initDistancePoints(Vector<Point3i> points, short[][] distances, short[][] wall, int width, int height, int numberOfNeighbours, short backgroundLabel, short markLabel)
    {
        // The first six triples are the face neighbours, so a count of 6 walks only those. The
        // callers pass 26.
        final int[] locations =
            {
                 // x y z
                 0, 0, -1,
                -1, 0, 0,
                 0, -1, 0,
                 0, 0, 1,

                 1, 0, 0,
                 0, 1, 0,
                -1, -1, -1,
                 0, -1, -1,

                 1, -1, -1,
                -1, 0, -1,
                 1, 0, -1,
                -1, 1, -1,

                 0, 1, -1,
                 1, 1, -1,
                -1, -1, 0,
                 1, -1, 0,

                -1, -1, 1,
                 0, -1, 1,
                 1, -1, 1,
                -1, 0, 1,

                 1, 0, 1,
                -1, 1, 1,
                 0, 1, 1,
                 1, 1, 1,

                -1, 1, 0,
                 1, 1, 0,
            };

        int depth = distances.length;

        int addX, addY, addZ;

        int locationEntitySize = 3;
        int locationsSize = locationEntitySize * numberOfNeighbours;
        
        // Seeds are the voxels that are neither background nor wall and have at least one
        // background neighbour. Each seed is marked with markLabel and queued exactly once; the
        // break stops after the first background neighbour found.
        for(int z = 0; z < depth; z++)
        {
            for(int y = 0; y < height; y++)
            {
                for(int x = 0; x < width; x++)
                {
                    // check for background
                    if(distances[z][y * width + x] != backgroundLabel && (wall == null || wall[z][y * width + x] == 0))
                    {
                        for(int i = 0; i < locationsSize; i += locationEntitySize)
                        {
                            addX = x + locations[i];
                            addY = y + locations[i + 1];
                            addZ = z + locations[i + 2];

                            if(addX < width && addY < height && addZ < depth && addX >= 0 && addY >= 0 && addZ >= 0)
                            {
                                // property of background
                                if(distances[addZ][addY * width + addX] == backgroundLabel)
                                {
                                    // mark the connectd pixel with the correct label
                                    distances[z][y * width + x] = markLabel;

                                    // add the point to the list
                                    points.add(new Point3i(x, y, z));

                                    // break the connectivity loop
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks and collects the unprocessed, non wall neighbours of the point
     * @param curPoint
     * @param points
     * @param distances
     * @param wall
     * @param width
     * @param height
     * @param numberOfNeighbours
     * @param unprocessedDistanceLabel
     * @param markLabel
     */
    private void addNextDistancePointsToList(Point3i curPoint, Vector<Point3i> points, short[][] distances, short[][] wall, int width, int height, int numberOfNeighbours, short unprocessedDistanceLabel, short markLabel)
    {
        // The first six triples are the face neighbours, so a count of 6 walks only those. The
        // callers pass 26.
        final int[] locations =
            {
                 // x y z
                 0, 0, -1,
                -1, 0, 0,
                 0, -1, 0,
                 0, 0, 1,

                 1, 0, 0,
                 0, 1, 0,
                -1, -1, -1,
                 0, -1, -1,

                 1, -1, -1,
                -1, 0, -1,
                 1, 0, -1,
                -1, 1, -1,

                 0, 1, -1,
                 1, 1, -1,
                -1, -1, 0,
                 1, -1, 0,

                -1, -1, 1,
                 0, -1, 1,
                 1, -1, 1,
                -1, 0, 1,

                 1, 0, 1,
                -1, 1, 1,
                 0, 1, 1,
                 1, 1, 1,

                -1, 1, 0,
                 1, 1, 0,
            };

        int depth = distances.length;

        int addX, addY, addZ;

        int locationEntitySize = 3;
        int locationsSize = locationEntitySize * numberOfNeighbours;
        
        for(int i = 0; i < locationsSize; i += locationEntitySize)
        {
            addX = curPoint.x + locations[i];
            addY = curPoint.y + locations[i + 1];
            addZ = curPoint.z + locations[i + 2];

            if(addX < width && addY < height && addZ < depth && addX >= 0 && addY >= 0 && addZ >= 0)
            {
                // Only cells still at 0 are taken. Background (-1), queued (-2) and measured (>0)
                // voxels are never queued again. Walls are skipped even though they are still 0,
                // so distances never pass through cortical regions.
                if(distances[addZ][addY * width + addX] == unprocessedDistanceLabel)
                {
                    if(wall == null || wall[addZ][addY * width + addX] == 0)
                    {
                        distances[addZ][addY * width + addX] = markLabel;

                        // add the point to the list
                        points.add(new Point3i(addX, addY, addZ));
                    }
                }
            }
        }
    }

    /**
     * 
     * @param distance
     * @param imagesData
     * @param bonesData
     * @param boneThreshold
     * @param corticalThreshold
     * @param width
     * @param height
     * @param distanceLimit
     * @return
     */
    private short[][] generateWatershedProbability(short[][] distance, short[][] imagesData, short[][] bonesData, int boneThreshold, int corticalThreshold, int width, int height, int distanceLimit)
    {
        // Probability classes, by rule:
        int depth = imagesData.length;
        short[][] probability = new short[depth][height * width]; 

        for(int z = 0; z < depth; z++)
        {
            for(int y = 0; y < height; y++)
            {
                for(int x = 0; x < width; x++)
                {
                    int pixelIndex = y * width + x;

                    // bones data is the general region
                    if(bonesData[z][pixelIndex] == 0)
                    {
                        // background
                        probability[z][pixelIndex] = 0;
                    }
                    // use pixel value to calculate probability
                    else if(imagesData[z][pixelIndex] >= corticalThreshold)
                    {
                        // cortical bone
                        probability[z][pixelIndex] = 100;
                    }
                    else if(distance[z][pixelIndex] > 0 && distance[z][pixelIndex] <= distanceLimit)
                    {
                        // near the background
                        probability[z][pixelIndex] = (short)(-distance[z][pixelIndex]);
                    }
                    else
                    {
                        // Needs corticalThreshold above boneThreshold. Example with 190 and 210: a
                        // value of 200 gives 10 * 99 / 20 = 49, plus 1 = 50. A value of 209 gives
                        // 99.
                        probability[z][pixelIndex] = (short)(((imagesData[z][pixelIndex] - boneThreshold) * 99 / (corticalThreshold - boneThreshold)) + 1);
                    }
                }
            }

        }

        return probability;
    }


    public BoneFragmentsSegmentationResult boneFragmentsSegmentationImageBaysianProbability(Image[] images, FileInfo imgInfos[], boolean generateOutInfo) throws Exception
    {
        // TODO: we should remove duplicate code between this method and BoneSegmentationImage.
        // TODO: I should introduce a generic method for converting images to specific formats
        // TODO: I should use a generic method for calculating the reconstruct buffers.

        // (1) *** Bones buffers. short[][]
        short[][] bonesData = new short[images.length][];
        // (2) *** Cortical mask buffers. short[][]
        short[][] corticalData = new short[images.length][];
        // (3) *** Images 255 short. may be used to restore missing mappings of intensities
        short[][] imagesData = new short[images.length][];

        short[][] data = null;

        // get the first image information and assume that all images are of the same format
        int width = 0;
        int height = 0;
        ColorModel cm = null;
        boolean dataByte = true;
        int numOfComponents = 0;

        // create a result to return
        BoneFragmentsSegmentationResult result = new BoneFragmentsSegmentationResult();
        
        // TODO: use the info of all infos

        // only imgInfos[0] is used
        FileInfo imgInfo = imgInfos[0];

        int boneThreshold = 0;
        int corticalThreshold = 0;

        if(generateOutInfo)
        {
            result.CandidateBones = new Image[images.length];
            result.Cortical = new Image[images.length];
            result.Bones = new Image[images.length];
        }

        // iterate on the images getting their segmented regions (1) *** Bones buffers. short[][] and (2) *** Cortical mask buffers. short[][]
        for(int imgIndex = 0; imgIndex < images.length; imgIndex++)
        {
            // convert image to 255 range of intensities
            Image image = convertMedicalShortImageTo255(images[imgIndex]);
            
            // get short buffers of each image
            data = ImageProcessor.getImageDataShort(image);
            imagesData[imgIndex] = data[0];

            // and get image information
            width = ImageProcessor.getWidth(image);
            height = ImageProcessor.getHeight(image);
            cm = ImageProcessor.getColorModel(image);
            dataByte = ImageProcessor.isDataBytes(image);

            short[][] mapTable = new short[4][256];
            if(imgInfo != null)
            {
                boneThreshold = (int)(_boneThreshold - imgInfo.rescaleIntercept) * 255 / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
                corticalThreshold = (int)(_corticalThreshold - imgInfo.rescaleIntercept) * 255 / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
            }
            else
            {
                boneThreshold = 190;
                corticalThreshold = 210;
            }

            // Create temp image then threshold it on bone level using boneThreshold
            for(int chn = 0; chn < 3; chn++)
            {
              for(int i = 0; i < 256; i++)
              {
                 mapTable[chn][i] = 0;
                 if(i >= boneThreshold)
                 {
                     mapTable[chn][i] = 255;
                 }
              }
            }
            for(int i = 0; i < 256; i++)
            {
                mapTable[3][i] = 255;
            }

            Image candidateBonesMask = ImageProcessor.ImageRemap(image, mapTable);
            if(generateOutInfo)
            {
                result.CandidateBones[imgIndex] = candidateBonesMask;
            }

            // get the data that represents the candidate bones mask in short format
            data = ImageProcessor.getImageDataShort(candidateBonesMask);
            numOfComponents = data.length;

            bonesData[imgIndex] = data[0]; // only use the first component

            // Create temp image then threshold it on cortical level using corticalThreshold
            for(int chn = 0; chn < 3; chn++)
            {
              for(int i = 0; i < 256; i++)
              {
                 mapTable[chn][i] = 0;
                 if(i >= corticalThreshold)
                 {
                     mapTable[chn][i] = 255;
                 }

              }
            }
            // get the cortical mask( image remapped by cortical Threshold)
            Image corticalMask = ImageProcessor.ImageRemap(image, mapTable);
            if(generateOutInfo)
            {
                result.Cortical[imgIndex] = corticalMask;
            }

            // get the data that represents the cortical mask in short format
            data = ImageProcessor.getImageDataShort(corticalMask);
            corticalData[imgIndex] = data[0]; // only use the first component
        }

        //  save the boundary cortical regions before we reconstruct it
        short[][] corticalDataSave = new short[images.length][];
        // Taken before reconstructBuffer gets corticalData. It is relabeled in place twice below:
        // by labelObjects and by labelCorticalObjectsBaysianProbability.
        for(int i = 0; i < corticalDataSave.length; i++)
        {
            corticalDataSave[i] = new short[corticalData[i].length];
            System.arraycopy(corticalData[i], 0, corticalDataSave[i], 0, corticalData[i].length);
        }

        // connect bones and cortical together
        short[][] reconstructedData = null;

        ImageReconstruct reconstruct = new ImageReconstruct(_numberOfNeighbours);
        reconstructedData = reconstruct.reconstructBuffer(bonesData, corticalData, width, height, images.length);

        // get the images of the reconstructed buffer
        if(generateOutInfo)
        {
            data = new short[numOfComponents][width * height];
            for(int imgIndex = 0; imgIndex < images.length; imgIndex++)
            {
                for(int i=0;i < data.length; i++)
                {
                    if(i != 3)
                    {
                        // copy the reconstructed data to the band, and exclude alpha band
                        System.arraycopy(reconstructedData[imgIndex], 0, data[i], 0, data[i].length);
                    }
                }

                result.Bones[imgIndex] = ImageProcessor.generateImageFromShortData(dataByte, cm, width, height, data);
            }
        }

        // remove all the cortical regions that has size up to 300 voxels
        Vector<Integer> volumes = new Vector<Integer>();
        labelObjects(corticalDataSave, width, height, _numberOfNeighbours, volumes);
        // Objects of up to 300 voxels are removed. labelCorticalObjectsBaysianProbability later
        // closes the gaps this leaves in the labels.
        removeSmallObjects(corticalDataSave, width, height, volumes, 300);

        // calculate probability data to guide watershed
        ArrayList<BasinSpaceData> basinsSpace = generateBaysianProbability(bonesData, corticalDataSave, width, height, imagesData, boneThreshold, corticalThreshold, _numberOfNeighbours);

        // watershed input is the set of basins with their probability volumes
        WatershedGrayscaleMayer watershedMayer = new WatershedGrayscaleMayer(_numberOfNeighbours);
        watershedMayer.BaysianProbabilityProcessFilterBuffer(basinsSpace);

        // get the result information
        result.WatershedResult = watershedMayer.getPixelsMap3D();
        result.NumberOfFragments = watershedMayer.getLabelCount() - 1;

        result.BoneThreshold = _boneThreshold;
        result.MappedBoneThreshold = boneThreshold;
        result.CorticalThreshold = _corticalThreshold;
        result.MappedCorticalThreshold = corticalThreshold;

        // return the result
        return result;
    }


    public BoneFragmentsSegmentationResult boneFragmentsSegmentationImageBaysianProbabilityDistance(Image[] images, FileInfo imgInfos[], boolean generateOutInfo) throws Exception
    {
        // TODO: we should remove duplicate code between this method and BoneSegmentationImage.
        // TODO: I should introduce a generic method for converting images to specific formats
        // TODO: I should use a generic method for calculating the reconstruct buffers.

        // (1) *** Bones buffers. short[][]
        short[][] bonesData = new short[images.length][];
        // (2) *** Cortical mask buffers. short[][]
        short[][] corticalData = new short[images.length][];
        // (3) *** Images 255 short. may be used to restore missing mappings of intensities
        short[][] imagesData = new short[images.length][];

        short[][] data = null;

        // get the first image information and assume that all images are of the same format
        int width = 0;
        int height = 0;
        ColorModel cm = null;
        boolean dataByte = true;
        int numOfComponents = 0;

        // create a result to return
        BoneFragmentsSegmentationResult result = new BoneFragmentsSegmentationResult();
        
        // TODO: use the info of all infos

        // only imgInfos[0] is used
        FileInfo imgInfo = imgInfos[0];

        int boneThreshold = 0;
        int corticalThreshold = 0;

        if(generateOutInfo)
        {
            result.CandidateBones = new Image[images.length];
            result.Cortical = new Image[images.length];
            result.Bones = new Image[images.length];
        }

        // iterate on the images getting their segmented regions (1) *** Bones buffers. short[][] and (2) *** Cortical mask buffers. short[][]
        for(int imgIndex = 0; imgIndex < images.length; imgIndex++)
        {
            // convert image to 255 range of intensities
            Image image = convertMedicalShortImageTo255(images[imgIndex]);
            
            // get short buffers of each image
            data = ImageProcessor.getImageDataShort(image);
            imagesData[imgIndex] = data[0];

            // and get image information
            width = ImageProcessor.getWidth(image);
            height = ImageProcessor.getHeight(image);
            cm = ImageProcessor.getColorModel(image);
            dataByte = ImageProcessor.isDataBytes(image);

            short[][] mapTable = new short[4][256];
            if(imgInfo != null)
            {
                boneThreshold = (int)(_boneThreshold - imgInfo.rescaleIntercept) * 255 / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
                corticalThreshold = (int)(_corticalThreshold - imgInfo.rescaleIntercept) * 255 / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
            }
            else
            {
                boneThreshold = 190;
                corticalThreshold = 210;
            }

            // Create temp image then threshold it on bone level using boneThreshold
            for(int chn = 0; chn < 3; chn++)
            {
              for(int i = 0; i < 256; i++)
              {
                 mapTable[chn][i] = 0;
                 if(i >= boneThreshold)
                 {
                     mapTable[chn][i] = 255;
                 }
              }
            }
            for(int i = 0; i < 256; i++)
            {
                mapTable[3][i] = 255;
            }

            Image candidateBonesMask = ImageProcessor.ImageRemap(image, mapTable);
            if(generateOutInfo)
            {
                result.CandidateBones[imgIndex] = candidateBonesMask;
            }

            // get the data that represents the candidate bones mask in short format
            data = ImageProcessor.getImageDataShort(candidateBonesMask);
            numOfComponents = data.length;

            bonesData[imgIndex] = data[0]; // only use the first component

            // Create temp image then threshold it on cortical level using corticalThreshold
            for(int chn = 0; chn < 3; chn++)
            {
              for(int i = 0; i < 256; i++)
              {
                 mapTable[chn][i] = 0;
                 if(i >= corticalThreshold)
                 {
                     mapTable[chn][i] = 255;
                 }

              }
            }
            // get the cortical mask( image remapped by cortical Threshold)
            Image corticalMask = ImageProcessor.ImageRemap(image, mapTable);
            if(generateOutInfo)
            {
                result.Cortical[imgIndex] = corticalMask;
            }

            // get the data that represents the cortical mask in short format
            data = ImageProcessor.getImageDataShort(corticalMask);
            corticalData[imgIndex] = data[0]; // only use the first component
        }

        //  save the boundary cortical regions before we reconstruct it
        short[][] corticalDataSave = new short[images.length][];
        short[][] corticalDataDistance = new short[images.length][];
        // Two separate copies of the thresholded cortical mask are made, both before
        // reconstructBuffer receives corticalData. corticalDataSave is later relabeled, small
        // objects are removed from it, and it becomes the basin labels. corticalDataDistance stays
        // a plain mask and serves as the walls in generateDistances.
        for(int i = 0; i < corticalDataSave.length; i++)
        {
            corticalDataSave[i] = new short[corticalData[i].length];
            System.arraycopy(corticalData[i], 0, corticalDataSave[i], 0, corticalData[i].length);

            corticalDataDistance[i] = new short[corticalData[i].length];
            System.arraycopy(corticalData[i], 0, corticalDataDistance[i], 0, corticalData[i].length);
        }

        System.out.println("start image reconstruction");
        System.out.println("time =" + System.currentTimeMillis());

        // connect bones and cortical together
        short[][] reconstructedData = null;

        ImageReconstruct reconstruct = new ImageReconstruct(_numberOfNeighbours);
        reconstructedData = reconstruct.reconstructBuffer(bonesData, corticalData, width, height, images.length);

        // get the images of the reconstructed buffer
        if(generateOutInfo)
        {
            data = new short[numOfComponents][width * height];
            for(int imgIndex = 0; imgIndex < images.length; imgIndex++)
            {
                for(int i=0;i < data.length; i++)
                {
                    if(i != 3)
                    {
                        // copy the reconstructed data to the band, and exclude alpha band
                        System.arraycopy(reconstructedData[imgIndex], 0, data[i], 0, data[i].length);
                    }
                }

                result.Bones[imgIndex] = ImageProcessor.generateImageFromShortData(dataByte, cm, width, height, data);
            }
        }

        System.out.println("Finished image reconstruction");
        System.out.println("time =" + System.currentTimeMillis());

        System.out.println("start distance generation");
        
        // Calculate distance from background using the reconstructed data with the cortical regions as walls
        int maxDistance = 15;
        // Walls are the unfiltered cortical mask. Basins come from the filtered, relabeled copy.
        short[][] distance = generateDistances(reconstructedData, corticalDataDistance, width, height, 26, maxDistance);
        
        // get the images of the distance scaled to 255 by the max distance
        if(generateOutInfo)
        {
            result.Distance = new Image[images.length];

            data = new short[numOfComponents][width * height];
            for(int imgIndex = 0; imgIndex < images.length; imgIndex++)
            {
                // get the distance data
                System.arraycopy(distance[imgIndex], 0, data[0], 0, data[0].length);

                // map it to a 255 scale
                for(int y = 0; y < height; y++)
                {
                    for(int x = 0; x < width; x++)
                    {
                        int index = y * width + x;
                        if(data[0][index] < 0) data[0][index] = 0;
                        // Negative labels are shown as 0, and distances are scaled so maxDistance
                        // reaches 255.
                        data[0][index] = (short)Math.min(255, data[0][index] * 255 / maxDistance);
                    }
                }

                // set the distance data to all color components
                for(int i = 1; i < data.length; i++)
                {
                    if(i != 3)
                    {
                        // copy distance data to the band, and exclude alpha band
                        System.arraycopy(data[0], 0, data[i], 0, data[i].length);
                    }
                }

                result.Distance[imgIndex] = ImageProcessor.generateImageFromShortData(dataByte, cm, width, height, data);
            }
        }

        System.out.println("finished distance generation");
        System.out.println("time =" + System.currentTimeMillis());

        System.out.println("start removing small objects");
        
        // remove all the cortical regions that has size up to 300 voxels
        Vector<Integer> volumes = new Vector<Integer>();
        labelObjects(corticalDataSave, width, height, _numberOfNeighbours, volumes);
        // Works on corticalDataSave only. corticalDataDistance keeps every region as a wall.
        removeSmallObjects(corticalDataSave, width, height, volumes, 300);

        System.out.println("finished removing small objects");
        System.out.println("time =" + System.currentTimeMillis());

        System.out.println("start generating probability");

        // calculate probability data to guide watershed
        ArrayList<BasinSpaceData> basinsSpace = generateBaysianProbabilityDistance(bonesData, corticalDataSave, distance, maxDistance/2, width, height, imagesData, boneThreshold, corticalThreshold, _numberOfNeighbours);

        System.out.println("finished generating probability");

        // watershed input is the set of basins with their probability volumes
        WatershedGrayscaleMayer watershedMayer = new WatershedGrayscaleMayer(_numberOfNeighbours);
        watershedMayer.BaysianProbabilityProcessFilterBuffer(basinsSpace);

        // get the result information
        result.WatershedResult = watershedMayer.getPixelsMap3D();
        result.NumberOfFragments = watershedMayer.getLabelCount() - 1;

        result.BoneThreshold = _boneThreshold;
        result.MappedBoneThreshold = boneThreshold;
        result.CorticalThreshold = _corticalThreshold;
        result.MappedCorticalThreshold = corticalThreshold;

        // return the result
        return result;
    }


    private ArrayList<BasinSpaceData> generateBaysianProbability(short[][] bonesData, short[][] corticalData, int width, int height, short[][] imagesData, int boneThreshold, int corticalThreshold, int numberOfNeighbours)
    {
        ArrayList<BasinSpaceData> basinSpaceData = new ArrayList<BasinSpaceData>();

        // 1- Labeling the cortical regions from the previous step by mask objects labeling
        int depth = corticalData.length;
        int numberOfBasins = labelCorticalObjectsBaysianProbability(corticalData, width, height, numberOfNeighbours);

        // 2- From labeled volume generate all the basins points
        ArrayList<ArrayList<Point3i>> basinsPoints = generateBasinsPoints(numberOfBasins, corticalData, width, height, depth);

        // 3- Generate mask of the display data( non cortical and inside the bone region of interest)
        // 4- Visit all points in the generated mask and calculate distance between it and all basins points
        //    Get the minimum distance and put it in the distance volume
        ArrayList<double[][]> distances = generateBasinsDistances(basinsPoints, corticalData, bonesData, width, height, depth);

        // 5- Convert the distance volume to Pw
        // The cortical points of the basin will get 1
        // other points will get (1/distance(v, aj)) normalized over all basins
        convertDistancesToProbabilitiesPrior_Pw(distances, corticalData, width, height, depth);
        // Pw is the same list object as distances, converted in place. The intensities below are
        // estimated from basin points, not from these volumes, so this order is harmless here.
        ArrayList<double[][]> Pw = distances;

        // generate basin intensities
        ArrayList<double[][]> intensities = generateBasinsIntensities(basinsPoints, null, corticalData, bonesData, width, height, depth);

        // generate mapping table
        double[] mappingTable = GenerateMappingTable(intensities, width, height, depth, imagesData, bonesData, corticalData, boneThreshold, corticalThreshold, null, 0);
        
        // map basins volumes using mapping table
        mapIntensitiesToPixelValues(intensities, mappingTable, imagesData, width, height, depth, boneThreshold, corticalThreshold);
        ArrayList<double[][]> pixelValues = intensities;
        
        // covert the basins volumes to Pdw
        convertPixelValuesToProbabilitiesLikelihood_Pdw(pixelValues, imagesData, width, height, depth, corticalData, bonesData);
        ArrayList<double[][]> Pdw = pixelValues;

        // 7- Generate Pwd for each basin
        ArrayList<double[][]> Pwd = generateProbabilitiesPosterior_Pwd(Pdw, Pw, width, height, depth, corticalData, bonesData);
        
        // 8- Generate scaled Pwd Volumes
        ArrayList<short[][]> scaledPwd = generateScaledProbabilities(Pwd, width, height, depth, corticalData, bonesData, null, 0);

        // Starts at 1, since index 0 of every per-basin list is a placeholder. All basins share
        // one label volume and are told apart by Label.
        for(int basinLabel = 1; basinLabel < scaledPwd.size(); basinLabel++)
        {
            // create a BasinSpaceData for each label to submit to watershed
            BasinSpaceData basin = new BasinSpaceData();
            basin.BasinData = corticalData;
            basin.Label = basinLabel;
            basin.SpaceData = scaledPwd.get(basinLabel);
            basin.Width = width;
            basin.Height = height;
            basin.Depth = depth;

            basinSpaceData.add(basin);
        }

        return basinSpaceData;
    }

    private ArrayList<BasinSpaceData> generateBaysianProbabilityDistance(short[][] bonesData, short[][] corticalData, short[][] backgroundDistance, int maxDistance, int width, int height, short[][] imagesData, int boneThreshold, int corticalThreshold, int numberOfNeighbours)
    {
        ArrayList<BasinSpaceData> basinSpaceData = new ArrayList<BasinSpaceData>();

        // 1- Labeling the cortical regions from the previous step by mask objects labeling
        int depth = corticalData.length;

        System.out.println("time =" + System.currentTimeMillis());
        System.out.println("Labling cortical objects");
        int numberOfBasins = labelCorticalObjectsBaysianProbability(corticalData, width, height, numberOfNeighbours);

        System.out.println("time =" + System.currentTimeMillis());
        System.out.println("generating basins points");
        // 2- From labeled volume generate all the basins points
        ArrayList<ArrayList<Point3i>> basinsPoints = generateBasinsPoints(numberOfBasins, corticalData, width, height, depth);

        System.out.println("time =" + System.currentTimeMillis());
        System.out.println("generating basins distances");
        // 3- Generate mask of the display data( non cortical and inside the bone region of interest)
        // 4- Visit all points in the generated mask and calculate distance between it and all basins points
        //    Get the minimum distance and put it in the distance volume
        ArrayList<double[][]> distances = generateBasinsDistances(basinsPoints, corticalData, bonesData, width, height, depth);

        // Intensities are estimated from the per-basin distance volumes. This step has to stay
        // before convertDistancesToProbabilitiesPrior_Pw, which overwrites those same volumes in
        // place with priors.
        System.out.println("time =" + System.currentTimeMillis());
        System.out.println("generating basin intensities");
        // generate basin intensities
        ArrayList<double[][]> intensities = generateBasinsIntensities(basinsPoints, distances, corticalData, bonesData, width, height, depth);

        System.out.println("time =" + System.currentTimeMillis());
        System.out.println("generating mapping table");
        // generate mapping table
        double[] mappingTable = GenerateMappingTable(intensities, width, height, depth, imagesData, bonesData, corticalData, boneThreshold, corticalThreshold, backgroundDistance, maxDistance);

        // map basins volumes using mapping table
        mapIntensitiesToPixelValues(intensities, mappingTable, imagesData, width, height, depth, boneThreshold, corticalThreshold);
        ArrayList<double[][]> pixelValues = intensities;

        System.out.println("time =" + System.currentTimeMillis());
        System.out.println("convertDistancesToProbabilitiesPrior_Pw");
        // 5- Convert the distance volume to Pw
        // The cortical points of the basin will get 1
        // other points will get (1/distance(v, aj)) normalized over all basins
        convertDistancesToProbabilitiesPrior_Pw(distances, corticalData, width, height, depth);
        ArrayList<double[][]> Pw = distances;

        System.out.println("time =" + System.currentTimeMillis());
        System.out.println("convertPixelValuesToProbabilitiesLikelihood_Pdw");
        // covert the basins volumes to Pdw
        convertPixelValuesToProbabilitiesLikelihood_Pdw(pixelValues, imagesData, width, height, depth, corticalData, bonesData);
        ArrayList<double[][]> Pdw = pixelValues;

        System.out.println("time =" + System.currentTimeMillis());
        System.out.println("generateProbabilitiesPosterior_Pwd");
        // 7- Generate Pwd for each basin
        ArrayList<double[][]> Pwd = generateProbabilitiesPosterior_Pwd(Pdw, Pw, width, height, depth, corticalData, bonesData);
        
        System.out.println("time =" + System.currentTimeMillis());
        System.out.println("generateScaledProbabilities");
        // 8- Generate scaled Pwd Volumes
        ArrayList<short[][]> scaledPwd = generateScaledProbabilities(Pwd, width, height, depth, corticalData, bonesData, backgroundDistance, maxDistance);

        for(int basinLabel = 1; basinLabel < scaledPwd.size(); basinLabel++)
        {
            // create a BasinSpaceData for each label to submit to watershed
            BasinSpaceData basin = new BasinSpaceData();
            basin.BasinData = corticalData;
            basin.Label = basinLabel;
            basin.SpaceData = scaledPwd.get(basinLabel);
            basin.Width = width;
            basin.Height = height;
            basin.Depth = depth;

            basinSpaceData.add(basin);
        }

        return basinSpaceData;
    }

    
    /**
     * labeling cortical regions, 
     * 
     * @param corticalData 3D volume includes cortical data for each slice
     * @param width the images width
     * @param height the images height
     * @param numberOfNeighbours used neighbours when labeling cortical regions
     * @return returns the number of labeled regions
     */
    private int labelCorticalObjectsBaysianProbability(short[][] corticalData, int width, int height, int numberOfNeighbours)
    {
        // Every non-zero value is reset to 255 first. The input may hold labels with gaps left by
        // removeSmallObjects; relabeling numbers the survivors again as 1..n without gaps.
        // generateBasinsPoints needs this, because it indexes its lists by label up to the
        // returned count.
        int depth = corticalData.length;

        // update corticalData
        for(int z = 0; z < depth; z++)
        {
            for(int y = 0; y < height; y++)
            {
                for(int x = 0; x < width; x++)
                {
                    if(corticalData[z][y * width + x] != 0)
                    {
                        corticalData[z][y * width + x] = 255;
                    }
                }
            }
        }

        // 3D labeling by considering the mask pixels only
        Vector<Integer> volumes = new Vector<Integer>();
        // corticalData holds the new labels afterwards. volumes has one entry per label plus entry
        // 0 for the background, so the label count is its size minus one.
        labelObjects(corticalData, width, height, numberOfNeighbours, volumes);

        // get basins data which will hold the number of labeled regions
        return volumes.size() - 1;
    }

    /**
     * @param numberOfBasins number of basins for this specimen
     * @param corticalData 3D volume includes cortical data for each slice
     * @param width the images width
     * @param height the images height
     * @param depth the volume images length
     * @return return list of points of every basin
     */
    private ArrayList<ArrayList<Point3i>> generateBasinsPoints(int numberOfBasins, short[][] corticalData, int width, int height, int depth)
    {
        // visit all points of corticalData and generate a list of points for every basin
        ArrayList<ArrayList<Point3i>> basinsPoints = new ArrayList<ArrayList<Point3i>>();

        // Lists are made for labels 0..numberOfBasins. List 0 stays empty, because only non-zero
        // voxels are added. A voxel label above numberOfBasins would index past the end.
        for(int i = 0; i <= numberOfBasins; i++)
        {
            basinsPoints.add(new ArrayList<Point3i>());
        }

        for(int z = 0; z < depth; z++)
        {
            for(int y = 0; y < height; y++)
            {
                for(int x = 0; x < width; x++)
                {
                    if(corticalData[z][y * width + x] != 0)
                    {
                        // set a point in the list of basinPoints correcponding to the basin label
                        basinsPoints.get(corticalData[z][y * width + x]).add(new Point3i(x, y, z));
                    }
                }
            }
        }

        return basinsPoints;
    }

    /**
     * @param basinsPoints List of list of all points belong to each basin
     * @param corticalData Volume cortical data that include the labels of all
     *        cortical regions
     * @param bonesData Volume bones data that repesents the region of interst
     * @param width
     * @param height
     * @param depth
     * @return
     */
    private ArrayList<double[][]> generateBasinsDistances(ArrayList<ArrayList<Point3i>> basinsPoints, short[][] corticalData, short[][] bonesData, int width, int height, int depth)
    {
        // for every basin generate a new 3D volume of distances
        ArrayList<double[][]> distances = new ArrayList<double[][]>();

        // Index 0 is a placeholder so that basin labels index the list directly.
        distances.add(null);
        for(int i = 1; i < basinsPoints.size(); i++)
        {
            // One full double volume per basin. Example: 100 slices of 512 by 512 take 26,214,400
            // doubles, about 200 MB, for each basin.
            distances.add(new double[depth][width * height]);
        }

        // start a thread to process each basin
        ArrayList<Thread> threads = new ArrayList<Thread>();

        // process every basin and get distances use multi-threading
        for(int basinLabel = 1; basinLabel < basinsPoints.size(); basinLabel++)
        {
            final int label = basinLabel;

            class BasinDistancesRunnable implements Runnable 
            {
                ArrayList<ArrayList<Point3i>> basinsPoints;
                ArrayList<double[][]> distances; 
                short[][] corticalData; 
                short[][] bonesData; 
                int width;
                int height;
                int depth;
                int label;

                BasinDistancesRunnable(ArrayList<ArrayList<Point3i>> basinsPoints, ArrayList<double[][]> distances, short[][] corticalData, short[][] bonesData, int width, int height, int depth, int label) 
                {
                    this.basinsPoints = basinsPoints;
                    this.distances = distances;
                    this.corticalData = corticalData; 
                    this.bonesData = bonesData; 
                    this.width = width;
                    this.height = height;
                    this.depth = depth;
                    this.label = label;
                }
                
                @Override
                public void run() 
                {
                    fillBasinDistances(basinsPoints, distances, corticalData, bonesData, width, height, depth, label);
                }
            }

            // start a thread for every basin
            Thread t = new Thread(new BasinDistancesRunnable(basinsPoints, distances, corticalData, bonesData, width, height, depth, label));
            // One thread per basin. Each writes only the volume at its own label, and the list is
            // filled before any thread starts and not resized afterwards.
            t.start();
            threads.add(t);
        }

        // wait for the threads to finish processing
        for(int i = 0; i < threads.size(); i++)
        {
            try
            {
                // All threads are joined before returning. An interrupted join is printed, and the
                // remaining threads are still joined.
                threads.get(i).join();
            }
            catch(InterruptedException e)
            {
                System.out.println(e);
            }
        }
        System.gc();

        return distances;
    }

    // fills the distances volume of one basin with the minimum distance of every bone point to the basin
    private void fillBasinDistances(ArrayList<ArrayList<Point3i>> basinsPoints, ArrayList<double[][]> distances, short[][] corticalData, short[][] bonesData, int width, int height, int depth, int label)
    {
        System.out.println("basin label" + label + ": " + System.currentTimeMillis());
        // Voxels outside non-cortical bone stay 0.0. Voxels inside get at least 1.0, because every
        // basin point is a cortical voxel and so a different voxel. The later steps use 0 as the
        // outside marker.
        for(int z = 0; z < depth; z++)
        {
            System.out.println("basin label" + label + "slice" + z + ": " + System.currentTimeMillis());

            for(int y = 0; y < height; y++)
            {
                for(int x = 0; x < width; x++)
                {
                    // visit point in volume
                    distances.get(label)[z][y * width + x] = 0.0;

                    // if point is non basin point and non backgroundPoint and is inside in bone region of interest
                    if(corticalData[z][y * width + x] == 0 && bonesData[z][y * width + x] != 0)
                    {
                        // get list of basin point and get the min distance 
                        distances.get(label)[z][y * width + x] = getMinimumDistance(x, y, z, basinsPoints.get(label));
                    }
                }
            }
        }
    }

    /**
     * @param x the x position of the point to visit
     * @param y the y position of the point to visit
     * @param z the z posotion of the point to visit
     * @param basinPoints contains the set of basin points to compare with the calculated point
     * @return Returns the min distance of the point (x, y, z) with respect to basin points
     */
    private double getMinimumDistance(int x, int y, int z, ArrayList<Point3i> basinPoints)
    {
        // check every point of the set of basin points and calculate the distance from the point (x, y, z)
        double minDistance = Double.MAX_VALUE;
        // Brute force over every point of the basin. An empty basin returns Double.MAX_VALUE.
        double distance;
        Point3i p;

        for(int index = 0; index < basinPoints.size(); index++)
        {
            p = basinPoints.get(index);

            distance = Math.sqrt((x - p.x) * (x - p.x) + (y - p.y) * (y - p.y) + (z - p.z) * (z - p.z));

            if(distance < minDistance) minDistance = distance;
        }

        return minDistance;
    }

    /**
     * @param distances Return all basins Pa volumes
     * @param corticalData cortical regions for the input volume
     * @param width the images width
     * @param height the images height
     * @param depth the volume images length
     */
    private void convertDistancesToProbabilitiesPrior_Pw(ArrayList<double[][]> distances, short[][] corticalData, int width, int height, int depth)
    {
        double invert_dist_sum;

        System.gc();
        // pass through every point in the image and divide the inverted distance with the sum of the inverted distances of all basins for that point
        for(int z = 0; z < depth; z++)
        {
            for(int y = 0; y < height; y++)
            {
                for(int x = 0; x < width; x++)
                {
                    int locationIndex = y * width + x;
                    // On a cortical voxel the prior is certain: 1 for the basin it belongs to and
                    // 0 for every other basin.
                    if(corticalData[z][locationIndex] != 0)
                    {
                        for(int basinLabel = 1; basinLabel < distances.size(); basinLabel++)
                        {
                            if(basinLabel != corticalData[z][locationIndex])
                            {
                                distances.get(basinLabel)[z][locationIndex] = 0.0;
                            }
                            else
                            {
                                // set probability to 1
                                distances.get(basinLabel)[z][locationIndex] = 1.0;
                            }
                        }
                    }
                    else
                    // we have a non cortical point
                    {
                        // sum the inverted distances of all basins
                        invert_dist_sum = 0.0;
                        // Non-cortical voxels get the inverse distance normalised over all basins.
                        // Example: distances 2 and 4 give inverses 0.5 and 0.25, sum 0.75, so
                        // priors 0.667 and 0.333.
                        for(int basinLabel = 1; basinLabel < distances.size(); basinLabel++)
                        {
                            if(distances.get(basinLabel)[z][locationIndex] != 0.0)
                            {
                                invert_dist_sum += (1.0 / (distances.get(basinLabel)[z][locationIndex]));
                            }
                        }

                        // if invert_dist_sum is 0 then set probabilities to 0
                        if(invert_dist_sum == 0.0)
                        {
                            // Zero distance marks voxels outside the non-cortical bone region.
                            // fillBasinDistances applies the same region test for every basin, so
                            // here either every basin is zero or none is, and the division below
                            // never sees a zero.
                            for(int basinLabel = 1; basinLabel < distances.size(); basinLabel++)
                            {
                                distances.get(basinLabel)[z][locationIndex] = 0.0;
                            }
                        }
                        else
                        {
                            for(int basinLabel = 1; basinLabel < distances.size(); basinLabel++)
                            {
                                // set visited pixel probability
                                distances.get(basinLabel)[z][locationIndex] = (1.0 / distances.get(basinLabel)[z][locationIndex]) / invert_dist_sum;
                            }
                        }
                    }
                }
            }
        }
    }

    private ArrayList<double[][]> generateBasinsIntensities(ArrayList<ArrayList<Point3i>> basinsPoints, ArrayList<double[][]> distances, short[][] corticalData, short[][] bonesData, int width, int height, int depth)
    {
        ArrayList<double[][]> intensities = new ArrayList<double[][]>();
        
        intensities.add(null);

        for(int basinLabel = 1; basinLabel < basinsPoints.size(); basinLabel++)
        {
            // Estimates are only made for non-cortical bone voxels; the rest stay 0. The later
            // steps rely on that 0 to skip them.
            intensities.add(new double[depth][width * height]);

            for(int z = 0; z < depth; z++)
            {
                for(int y = 0; y < height; y++)
                {
                    for(int x = 0; x < width; x++)
                    {
                        // visit point in volume
                        intensities.get(basinLabel)[z][y * width + x] = 0.0;

                        // if point is non basin point and non backgroundPoint and is inside in bone region of interest
                        if(corticalData[z][y * width + x] == 0 && bonesData[z][y * width + x] != 0)
                        {
                            // estimate the intensity from the basin distance, or from all basin points
                            if(distances != null)
                            {
                                // Uses only the distance to the nearest basin point.
                                intensities.get(basinLabel)[z][y * width + x] = getEstimatedIntensity(distances.get(basinLabel)[z][y * width + x]);
                            }
                            else
                            {
                                // Without distance volumes, the kernel is summed over every point
                                // of the basin, so large basins weigh more.
                                intensities.get(basinLabel)[z][y * width + x] = getEstimatedIntensity(x, y, z, basinsPoints.get(basinLabel));
                            }
                        }
                    }
                }
            }
        }

        return intensities;
    }

    private double getEstimatedIntensity(int x, int y, int z, ArrayList<Point3i> basinPoints)
    {
        double intensity = 0;
        double distance;
        double a = 1.0;
        double a2 = a * a;
        Point3i p;

        for(int index = 0; index < basinPoints.size(); index++)
        {
            p = basinPoints.get(index);

            distance = Math.sqrt((x - p.x) * (x - p.x) + (y - p.y) * (y - p.y) + (z - p.z) * (z - p.z));

            // Kernel 2a / (a² + d²) with a = 1: d = 0 gives 2, d = 1 gives 1, and d = 3 gives 0.2.
            intensity += ((2 * a / (a2 + distance * distance)));
        }

        return intensity;
    }

    private double getEstimatedIntensity(double distance)
    {
        double a = 1.0;
        double a2 = a * a;

        // calculate the estimation of the intensity
        return (2.0 * a / (a2 + distance * distance));
    }

    private double[] GenerateMappingTable(ArrayList<double[][]> intensities, int width, int height, int depth, short[][] imagesData, short[][] bonesData, short[][] corticalData, int boneThreshold, int corticalThreshold, short[][] backgroundDistance, int maxDistance)
    {
        // create 2 arrays, one for counting used intensity for avarage, and the second for holding overall intensities
        int[] counts = new int[256];
        double[] mappingTable = new double[256];

        // Cells below boneThreshold and at or above corticalThreshold stay at -1 throughout. Only
        // the range between them is averaged and filled.
        for(int i = 0; i < boneThreshold; i++)
        {
            mappingTable[i] = -1;
        }

        for(int i = corticalThreshold; i < 256; i++)
        {
            mappingTable[i] = -1;
        }
        
        // Per voxel: the summed estimated intensity over all basins. Voxels within 1..maxDistance
        // of the background are skipped, as they are below.
        double[][] allSum = new double[depth][height * width];
        int index;

        for(int z = 0; z < depth; z++)
        {
            for(int y = 0; y < height; y++)
            {
                for(int x = 0; x < width; x++)
                {
                    index = y * width + x;
                    if(backgroundDistance == null || backgroundDistance[z][index] <= 0 || backgroundDistance[z][index] > maxDistance)
                    {
                        for(int basinLabel = 1; basinLabel < intensities.size(); basinLabel++)
                        {
                            allSum[z][index] += intensities.get(basinLabel)[z][index];
                        }
                    }
                }
            }
        }
        // loop on the images and basins images and get pixels
        for(int z = 0; z < depth; z++)
        {
            for(int y = 0; y < height; y++)
            {
                for(int x = 0; x < width; x++)
                {
                    // The table is indexed by the voxel's 0..255 pixel value, so imagesData must
                    // hold values in 0..255. Each cell ends up as the average summed intensity
                    // over voxels with that value.
                    index = y * width + x;
                    // all pixels outside the range have already -1 value in mappingTable

                    if(corticalData[z][index] == 0 && bonesData[z][index] != 0 && (backgroundDistance == null || backgroundDistance[z][index] <= 0 || backgroundDistance[z][index] > maxDistance))
                    {
                        // TODO: we still have a problem with this summation because we will have
                        // TODO: empty or inequal areas for every intensity, we should consider to consider an accumulation of this summation
                        // TODO: later when using the mappingTable. We may noprocess the decode of intensities
                        // TODO: as a residual noise that may be removed at a later time.
                        
                        // get the summation of intensity
                        mappingTable[imagesData[z][index]] += allSum[z][index];

                        // add to the specified counter
                        counts[imagesData[z][index]]++;
                    }
                }
            }
        }

        for(int i = boneThreshold; i < corticalThreshold; i++)
        {
            if(counts[i] != 0)
            {
                // getting the avarage of each cell in the array
                mappingTable[i] /= counts[i];
            }
        }
        
        // then filling in zeros by interpolating between the cells in mappingArray that are filled.
        
        int preFilledIndex = -1;
        int postFilledIndex = -1;
        
        // Empty cells between two filled cells are filled by linear interpolation. The loop
        // variable is moved forward inside this loop.
        for(int i = boneThreshold; i < corticalThreshold; i++)
        {
            if(counts[i] != 0)
            {
                preFilledIndex = i;
            }
            else if(preFilledIndex != -1)
            {
                // fill the unfilled interval
                postFilledIndex = -1;
                // check for the next filled interval
                for(i = i + 1; i < corticalThreshold; i++)
                {
                    if(counts[i] != 0)
                    {
                        // found next filled index
                        postFilledIndex = i;
                        break;
                    }
                }
                if(postFilledIndex != -1)
                {
                    // now fill the interval preFilledIndex to postFilledIndex
                    for(i = preFilledIndex + 1; i < postFilledIndex; i++)
                    {
                        // Example: cells 195 = 0.8 and 198 = 0.5 give 196 = 0.7 and 197 = 0.6.
                        mappingTable[i] = mappingTable[preFilledIndex] + (i - preFilledIndex) * (mappingTable[postFilledIndex] - mappingTable[preFilledIndex]) / (postFilledIndex - preFilledIndex);
                        // -1 marks a filled cell, so the extension steps below treat it like a
                        // counted one.
                        counts[i] = -1;
                    }
                    preFilledIndex = postFilledIndex;
                }
            }
        }

        // expand the first if empty
        if(counts[boneThreshold] == 0)
        {
            // check first non zero
            int i;
            // Finds the first filled cell. The cells below it, down to boneThreshold, are then
            // filled backwards, each from its upper neighbour plus a fixed step.
            for(i = boneThreshold; i < corticalThreshold; i++)
            {
                // found first non zero
                if(counts[i] != 0) break;
            }

            // get the step by looking at this non zero index and the next index
            double step = mappingTable[i] - mappingTable[i + 1];

            // go back by i and fill mappings with steps
            for(i = i - 1; i >= boneThreshold; i--)
            {
                // fill this index
                mappingTable[i] = mappingTable[i + 1] + step;
                counts[i] = -1;
            }
        }

        // expand the last if index is not filled
        if(counts[corticalThreshold - 1] == 0)
        {
            // check last non zero
            int i;
            // Finds the last filled cell. The cells above it, up to corticalThreshold - 1, are
            // then filled forwards, each from its lower neighbour plus a fixed step.
            for(i = corticalThreshold - 1; i >= boneThreshold; i--)
            {
                // found last non zero
                if(counts[i] != 0) break;
            }

            // get the step by looking at this non zero index and the previous index
            double step = mappingTable[i] - mappingTable[i - 1];

            // go forward by i and fill mappings with steps
            for(i = i + 1; i < corticalThreshold; i++)
            {
                // fill this index
                mappingTable[i] = mappingTable[i - 1] + step;
                counts[i] = -1;
            }
        }

        return mappingTable;
    }

    private void mapIntensitiesToPixelValues(ArrayList<double[][]> intensities, double[] mappingTable, short[][] imagesData, int width, int height, int depth, int boneThreshold, int corticalThreshold)
    {
        for(int basinLabel = 1; basinLabel < intensities.size(); basinLabel++)
        {
            for(int z = 0; z < depth; z++)
            {
                for(int y = 0; y < height; y++)
                {
                    for(int x = 0; x < width; x++)
                    {
                        int index = y * width + x;
                        // map the estimated intensity to a pixel value
                        if(intensities.get(basinLabel)[z][index] != 0)
                        {
                            // Zero marks voxels outside the region (cortical or outside bone) and
                            // is left as it is. Other voxels are replaced in place by a pixel
                            // value, so after this the list holds pixel values, not intensities.
                            intensities.get(basinLabel)[z][index] = calculatePixelValue(intensities.get(basinLabel)[z][index], mappingTable, imagesData[z][index], boneThreshold, corticalThreshold);
                        }
                    }
                }
            }
        }
    }

    private double calculatePixelValue(double intensity, double[] mappingTable, int refValue, int startMapIndex, int endMapIndex)
    {
        int pixelValue = -1;

        // Only segments whose both ends lie between boneThreshold and corticalThreshold - 1 are
        // tried. The cells outside that range hold -1.
        for(int index = startMapIndex; index < ( endMapIndex - 1); index++)
        {
            // The table need not be monotonic, so an intensity can fall inside several segments;
            // either direction of a segment counts.
            if(( intensity >= mappingTable[index] && intensity < mappingTable[index + 1]) || (intensity <= mappingTable[index] && intensity > mappingTable[index + 1]))
            {
                // check if we are closer to index or index + 1
                int estIndex;
                if(Math.abs(intensity - mappingTable[index]) > Math.abs(intensity - mappingTable[index + 1]))
                {
                    estIndex = index + 1;
                }
                else estIndex = index;

                // Among all matching segments, the pixel value closest to the voxel's actual value
                // refValue wins.
                if(pixelValue == -1) pixelValue = estIndex;
                else if(Math.abs(pixelValue - refValue) > Math.abs(estIndex - refValue)) pixelValue = estIndex;
            }
        }

        if(pixelValue == -1)
        {
            // scale below the start of the map, or take the end of the map
            if(intensity < mappingTable[startMapIndex])
            {
                // With no bracketing segment, an intensity below the first cell is scaled linearly
                // toward 0; otherwise the last mapped value is used. Example: intensity 0.3 with
                // mappingTable[190] = 0.6 gives 95.
                pixelValue = (int)(intensity * startMapIndex / mappingTable[startMapIndex]);
            }
            else pixelValue = endMapIndex - 1;
        }

        return pixelValue;
    }

    /**
     *
     * @param pixelValues
     * @param imagesData
     * @param width
     * @param height
     * @param depth
     * @param corticalData
     * @param bonesData
     */
    private void convertPixelValuesToProbabilitiesLikelihood_Pdw(ArrayList<double[][]> pixelValues, short[][] imagesData, int width, int height, int depth, short[][] corticalData, short[][] bonesData)
    {
        // Laplace likelihood with scale b = 2, peaking at 1 / (2b) = 0.25 when the estimated and
        // real pixel values match.
        double b = 2.0;
        double dif;

        // pass through every bone point and compare the estimated pixel value of every basin with the image value
        for(int z = 0; z < depth; z++)
        {
            for(int y = 0; y < height; y++)
            {
                for(int x = 0; x < width; x++)
                {
                    int index = y * width + x;
                    // Voxels outside bonesData are not touched and keep the 0 left by the
                    // intensity step.
                    if(bonesData[z][index] != 0)
                    {
                        // the point is a cortical basin point
                        if(corticalData[z][index] != 0)
                        {
                            for(int basinLabel = 1; basinLabel < pixelValues.size(); basinLabel++)
                            {
                                // A cortical voxel belongs to its own basin with certainty.
                                if(basinLabel == corticalData[z][index]) pixelValues.get(basinLabel)[z][index] = 1;
                                else pixelValues.get(basinLabel)[z][index] = 0;
                            }
                        }
                        else
                        {
                            // this point is not a cortical basin point
                            for(int basinLabel = 1; basinLabel < pixelValues.size(); basinLabel++)
                            {
                                dif = Math.abs(pixelValues.get(basinLabel)[z][index] - imagesData[z][index]);
                                // Example: a difference of 0 gives 0.25, a difference of 2 gives
                                // 0.25 * e^-1 ≈ 0.092, and a difference of 10 gives about 0.0017.
                                pixelValues.get(basinLabel)[z][index] = (1.0 / (2 * b)) * Math.exp((-dif / b));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 
     * @param Pdw
     * @param Pw
     * @param width
     * @param height
     * @param depth
     * @param corticalData
     * @param bonesData
     * @return
     */
    ArrayList<double[][]> generateProbabilitiesPosterior_Pwd(ArrayList<double[][]> Pdw, ArrayList<double[][]> Pw, int width, int height, int depth, short[][] corticalData, short[][] bonesData)
    {
        // create a new set of volumes to return
        ArrayList<double[][]> Pwd = new ArrayList<double[][]>();
        
        // Index 0 is a placeholder so that basin labels index the list directly. The new volumes
        // start at 0, and cortical and non-bone voxels stay 0.
        Pwd.add(null);
        for(int i = 1; i < Pdw.size(); i++)
        {
            Pwd.add(new double[depth][width * height]);
        }

        // pass through every point in the image and calculate new probability
        for(int z = 0; z < depth; z++)
        {
            for(int y = 0; y < height; y++)
            {
                for(int x = 0; x < width; x++)
                {
                    int index = y * width + x;
                    if(bonesData[z][index] != 0)
                    {
                        // if non basin point and non backgroundPoint and is inside in bone region of interest
                        if(corticalData[z][index] == 0)
                        {
                            // this point is not a cortical basin point
                            double sum = 0.0;

                            for(int basinLabel = 1; basinLabel < Pdw.size(); basinLabel++)
                            {
                                // Bayes normalisation over all basins. Example: likelihoods 0.25
                                // and 0.09 with priors 0.667 and 0.333 give products 0.167 and
                                // 0.030, so posteriors 0.847 and 0.153.
                                sum += ((Pdw.get(basinLabel)[z][index] * Pw.get(basinLabel)[z][index]));
                            }
                            for(int basinLabel = 1; basinLabel < Pdw.size(); basinLabel++)
                            {
                                // If every product is 0, all posteriors are set to 0 instead of
                                // dividing by zero.
                                if(sum == 0)
                                {
                                    Pwd.get(basinLabel)[z][index] = 0;
                                }
                                else
                                {
                                    Pwd.get(basinLabel)[z][index] = Pdw.get(basinLabel)[z][index] * Pw.get(basinLabel)[z][index] / sum;
                                }
                            }
                        }
                    }
                }
            }
        }

        return Pwd;
    }

    /**
     * 
     * @param Pwd
     * @return
     */
    ArrayList<short[][]> generateScaledProbabilities(ArrayList<double[][]> Pwd, int width, int height, int depth, short[][] corticalData, short[][] bonesData, short[][] backgroundDistance, int maxDistance)
    {
        ArrayList<short[][]> scaled = new ArrayList<short[][]>();
        scaled.add(null);
        for(int i = 1; i < Pwd.size(); i++)
        {
            scaled.add(new short[depth][width * height]);
        }

        // find max and min values of all volumes
        double max_p = -1.0;
        // Minimum and maximum are taken over non-cortical bone voxels of all basins together, so
        // every basin shares one scale. 1000 is above any posterior, which lies in 0..1.
        double min_p = 1000.0;

        for(int z = 0; z < depth; z++)
        {
            for(int y = 0; y < height; y++)
            {
                for(int x = 0; x < width; x++)
                {
                    int index = y * width + x;
                    if(bonesData[z][index] != 0 && corticalData[z][index] == 0)
                    {
                        for(int basinLabel = 1; basinLabel < Pwd.size(); basinLabel++)
                        {
                            // check max
                            if(Pwd.get(basinLabel)[z][index] > max_p)
                            {
                                max_p = Pwd.get(basinLabel)[z][index];
                            }

                            // check min
                            if(Pwd.get(basinLabel)[z][index] < min_p)
                            {
                                min_p = Pwd.get(basinLabel)[z][index];
                            }
                        }
                    }
                }
            }
        }


        // map the min and max to offset and 255 by using linear mapping
        int offset = 1;
        // With a background distance, values 1..maxDistance are kept for voxels near the
        // background, and the posteriors are pushed above them. Example: maxDistance 7 gives an
        // offset of 8.
        if(backgroundDistance != null)
        {
            offset = maxDistance + 1;
        }
        for(int z = 0; z < depth; z++)
        {
            for(int y = 0; y < height; y++)
            {
                for(int x = 0; x < width; x++)
                {
                    int index = y * width + x;
                    if(bonesData[z][index] != 0 && corticalData[z][index] == 0)
                    {
                        for(int basinLabel = 1; basinLabel < Pwd.size(); basinLabel++)
                        {
                            double value = Pwd.get(basinLabel)[z][index];
                            // Near-background voxels take their ring distance instead of a
                            // posterior, and it is the same for every basin. Only 1..maxDistance
                            // counts as near; -1, -2 and 0 do not.
                            if(backgroundDistance != null && backgroundDistance[z][index] > 0 && backgroundDistance[z][index] <= maxDistance)
                            {
                                scaled.get(basinLabel)[z][index] = backgroundDistance[z][index];
                            }
                            else
                            {
                                // Linear map of [min_p, max_p] onto [offset, 255], with 0.5 added
                                // to round. With an offset of 8, min_p gives 8, max_p gives 255
                                // and the midpoint gives 0.5 * 247 + 8.5 = 132.
                                scaled.get(basinLabel)[z][index] = (short)((((value - min_p) * (255 - offset) / (max_p - min_p)) + 0.5 + offset));
                            }
                        }
                    }
                }
            }
        }

        return scaled;
    }

    
    public BoneFragmentsSegmentationResult boneFragmentsSegmentationImageBaysianProbabilityDistanceCortexOnly(Image[] images, FileInfo imgInfos[], boolean generateOutInfo) throws Exception
    {
        // TODO: we should remove duplicate code between this method and BoneSegmentationImage.
        // TODO: I should introduce a generic method for converting images to specific formats
        // TODO: I should use a generic method for calculating the reconstruct buffers.

        // (1) *** Bones buffers. short[][]
        short[][] bonesData = new short[images.length][];
        // (2) *** Cortical mask buffers. short[][]
        short[][] corticalData = new short[images.length][];
        // (3) *** Images 255 short. may be used to restore missing mappings of intensities
        short[][] imagesData = new short[images.length][];

        short[][] data = null;

        // get the first image information and assume that all images are of the same format
        int width = 0;
        int height = 0;
        ColorModel cm = null;
        boolean dataByte = true;
        int numOfComponents = 0;

        // create a result to return
        BoneFragmentsSegmentationResult result = new BoneFragmentsSegmentationResult();
        
        // TODO: use the info of all infos

        // only imgInfos[0] is used
        FileInfo imgInfo = imgInfos[0];

        int boneThreshold = 0;
        int corticalThreshold = 0;

        if(generateOutInfo)
        {
            result.CandidateBones = new Image[images.length];
            result.Cortical = new Image[images.length];
            result.Bones = new Image[images.length];
        }

        // iterate on the images getting their segmented regions (1) *** Bones buffers. short[][] and (2) *** Cortical mask buffers. short[][]
        for(int imgIndex = 0; imgIndex < images.length; imgIndex++)
        {
            // convert image to 255 range of intensities
            Image image = convertMedicalShortImageTo255(images[imgIndex]);
            
            // get short buffers of each image
            data = ImageProcessor.getImageDataShort(image);
            imagesData[imgIndex] = data[0];

            // and get image information
            width = ImageProcessor.getWidth(image);
            height = ImageProcessor.getHeight(image);
            cm = ImageProcessor.getColorModel(image);
            dataByte = ImageProcessor.isDataBytes(image);

            short[][] mapTable = new short[4][256];
            if(imgInfo != null)
            {
                boneThreshold = (int)(_boneThreshold - imgInfo.rescaleIntercept) * 255 / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
                corticalThreshold = (int)(_corticalThreshold - imgInfo.rescaleIntercept) * 255 / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
            }
            else
            {
                boneThreshold = 190;
                corticalThreshold = 210;
            }

            // Create temp image then threshold it on bone level using boneThreshold
            for(int chn = 0; chn < 3; chn++)
            {
              for(int i = 0; i < 256; i++)
              {
                 mapTable[chn][i] = 0;
                 if(i >= boneThreshold)
                 {
                     mapTable[chn][i] = 255;
                 }
              }
            }
            for(int i = 0; i < 256; i++)
            {
                mapTable[3][i] = 255;
            }

            Image candidateBonesMask = ImageProcessor.ImageRemap(image, mapTable);
            if(generateOutInfo)
            {
                result.CandidateBones[imgIndex] = candidateBonesMask;
            }

            // get the data that represents the candidate bones mask in short format
            data = ImageProcessor.getImageDataShort(candidateBonesMask);
            numOfComponents = data.length;

            bonesData[imgIndex] = data[0]; // only use the first component

            // Create temp image then threshold it on cortical level using corticalThreshold
            for(int chn = 0; chn < 3; chn++)
            {
              for(int i = 0; i < 256; i++)
              {
                 mapTable[chn][i] = 0;
                 if(i >= corticalThreshold)
                 {
                     mapTable[chn][i] = 255;
                 }

              }
            }
            // get the cortical mask( image remapped by cortical Threshold)
            Image corticalMask = ImageProcessor.ImageRemap(image, mapTable);
            if(generateOutInfo)
            {
                result.Cortical[imgIndex] = corticalMask;
            }

            // get the data that represents the cortical mask in short format
            data = ImageProcessor.getImageDataShort(corticalMask);
            corticalData[imgIndex] = data[0]; // only use the first component
        }

        //  save the boundary cortical regions before we reconstruct it
        short[][] corticalDataSave = new short[images.length][];
        short[][] corticalDataDistance = new short[images.length][];
        // corticalDataSave becomes the seed labels once small objects are removed.
        // corticalDataDistance stays the unfiltered mask used as distance walls. Both copies are
        // taken before reconstructBuffer gets corticalData.
        for(int i = 0; i < corticalDataSave.length; i++)
        {
            corticalDataSave[i] = new short[corticalData[i].length];
            System.arraycopy(corticalData[i], 0, corticalDataSave[i], 0, corticalData[i].length);

            corticalDataDistance[i] = new short[corticalData[i].length];
            System.arraycopy(corticalData[i], 0, corticalDataDistance[i], 0, corticalData[i].length);
        }

        System.out.println("start image reconstruction");
        System.out.println("time =" + System.currentTimeMillis());

        // connect bones and cortical together
        short[][] reconstructedData = null;

        ImageReconstruct reconstruct = new ImageReconstruct(_numberOfNeighbours);
        reconstructedData = reconstruct.reconstructBuffer(bonesData, corticalData, width, height, images.length);

        // get the images of the reconstructed buffer
        if(generateOutInfo)
        {
            data = new short[numOfComponents][width * height];
            for(int imgIndex = 0; imgIndex < images.length; imgIndex++)
            {
                for(int i=0;i < data.length; i++)
                {
                    if(i != 3)
                    {
                        // copy the reconstructed data to the band, and exclude alpha band
                        System.arraycopy(reconstructedData[imgIndex], 0, data[i], 0, data[i].length);
                    }
                }

                result.Bones[imgIndex] = ImageProcessor.generateImageFromShortData(dataByte, cm, width, height, data);
            }
        }

        System.out.println("Finished image reconstruction");
        System.out.println("time =" + System.currentTimeMillis());

        System.out.println("start distance generation");
        
        // Calculate distance from background using the reconstructed data with the cortical regions as walls
        int maxDistance = 15;
        short[][] distance = generateDistances(reconstructedData, corticalDataDistance, width, height, 26, maxDistance);
        
        // get the images of the distance scaled to 255 by the max distance
        if(generateOutInfo)
        {
            result.Distance = new Image[images.length];

            data = new short[numOfComponents][width * height];
            for(int imgIndex = 0; imgIndex < images.length; imgIndex++)
            {
                // get the distance data
                System.arraycopy(distance[imgIndex], 0, data[0], 0, data[0].length);

                // map it to a 255 scale
                for(int y = 0; y < height; y++)
                {
                    for(int x = 0; x < width; x++)
                    {
                        int index = y * width + x;
                        if(data[0][index] < 0) data[0][index] = 0;
                        data[0][index] = (short)Math.min(255, data[0][index] * 255 / maxDistance);
                    }
                }

                // set the distance data to all color components
                for(int i = 1; i < data.length; i++)
                {
                    if(i != 3)
                    {
                        // copy distance data to the band, and exclude alpha band
                        System.arraycopy(data[0], 0, data[i], 0, data[i].length);
                    }
                }

                result.Distance[imgIndex] = ImageProcessor.generateImageFromShortData(dataByte, cm, width, height, data);
            }
        }

        System.out.println("finished distance generation");
        System.out.println("time =" + System.currentTimeMillis());

        System.out.println("start removing small objects");
        
        // remove all the cortical regions that has size up to 300 voxels
        Vector<Integer> volumes = new Vector<Integer>();
        labelObjects(corticalDataSave, width, height, _numberOfNeighbours, volumes);
        // Works on corticalDataSave only. corticalDataDistance keeps every region as a wall.
        removeSmallObjects(corticalDataSave, width, height, volumes, 300);

        System.out.println("finished removing small objects");
        System.out.println("time =" + System.currentTimeMillis());

        System.out.println("start generating probability");

        // create the basins of the cortical regions
        ArrayList<BasinSpaceData> basinsSpace = generateBaysianProbabilityDistanceCortexOnly(bonesData, corticalDataSave, distance, maxDistance/2, width, height, imagesData, boneThreshold, corticalThreshold, _numberOfNeighbours);

        System.out.println("finished generating probability");

        // watershed input is the set of basins
        WatershedGrayscaleMayer watershedMayer = new WatershedGrayscaleMayer(_numberOfNeighbours);
        watershedMayer.BaysianProbabilityProcessFilterBuffer(basinsSpace);

        // get the result information
        result.WatershedResult = watershedMayer.getPixelsMap3D();
        result.NumberOfFragments = watershedMayer.getLabelCount() - 1;

        result.BoneThreshold = _boneThreshold;
        result.MappedBoneThreshold = boneThreshold;
        result.CorticalThreshold = _corticalThreshold;
        result.MappedCorticalThreshold = corticalThreshold;

        // return the result
        return result;
    }


    private ArrayList<BasinSpaceData> generateBaysianProbabilityDistanceCortexOnly(short[][] bonesData, short[][] corticalData, short[][] backgroundDistance, int maxDistance, int width, int height, short[][] imagesData, int boneThreshold, int corticalThreshold, int numberOfNeighbours)
    {
        ArrayList<BasinSpaceData> basinSpaceData = new ArrayList<BasinSpaceData>();

        // 1- Labeling the cortical regions from the previous step by mask objects labeling
        int depth = corticalData.length;

        System.out.println("time =" + System.currentTimeMillis());
        System.out.println("Labling cortical objects");
        // Relabels corticalData in place, so BasinData below holds consecutive labels.
        int numberOfBasins = labelCorticalObjectsBaysianProbability(corticalData, width, height, numberOfNeighbours);

        
        // create a basin for every cortical region in the volume
        for(int basinLabel = 1; basinLabel <= numberOfBasins; basinLabel++)
        {
            // create a BasinSpaceData for each label to submit to watershed
            BasinSpaceData basin = new BasinSpaceData();
            basin.BasinData = corticalData;
            basin.Label = basinLabel;
            // No probability volume is given. Only the cortical regions are handed to the
            // watershed.
            basin.SpaceData = null;
            basin.Width = width;
            basin.Height = height;
            basin.Depth = depth;

            basinSpaceData.add(basin);
        }

        return basinSpaceData;
    }

    
    public BoneFragmentsSegmentationResult boneFragmentsSegmentationImageBaysianProbabilityDistanceFromCortex(Image[] images, FileInfo imgInfos[], short[][] userCorticalData, int numberOfCorticalLabels, boolean generateOutInfo) throws Exception
    {
        // TODO: we should remove duplicate code between this method and BoneSegmentationImage.
        // TODO: I should introduce a generic method for converting images to specific formats
        // TODO: I should use a generic method for calculating the reconstruct buffers.

        // (1) *** Bones buffers. short[][]
        short[][] bonesData = new short[images.length][];
        // (2) *** Cortical mask buffers. short[][]
        short[][] corticalData = null;
        // (3) *** Images 255 short. may be used to restore missing mappings of intensities
        short[][] imagesData = new short[images.length][];

        short[][] data = null;

        // get the first image information and assume that all images are of the same format
        int width = ImageProcessor.getWidth(images[0]);
        int height = ImageProcessor.getHeight(images[0]);
        ColorModel cm = null;
        boolean dataByte = true;
        int numOfComponents = 0;

        // we use the labeled corticalData as it is already labeled
        // but if we need to show it we will need to convert it to 255 by making every label 255
        short[][] corticalDataLabeled = new short[images.length][];
        // userCorticalData is copied, so the caller's arrays are not changed. corticalDataLabeled
        // keeps the caller's labels and becomes the basin labels; corticalData is what
        // reconstructBuffer receives.
        corticalData = new short[images.length][];
        for(int i = 0; i < corticalDataLabeled.length; i++)
        {
            corticalDataLabeled[i] = new short[userCorticalData[i].length];
            System.arraycopy(userCorticalData[i], 0, corticalDataLabeled[i], 0, userCorticalData[i].length);

            corticalData[i] = new short[userCorticalData[i].length];
            System.arraycopy(userCorticalData[i], 0, corticalData[i], 0, userCorticalData[i].length);
        }
        for(int z = 0; z < corticalData.length; z++)
        {
            for(int y = 0; y < height; y++)
            {
                for(int x = 0; x < width; x++)
                {
                    if(corticalData[z][y * width + x] != 0)
                    {
                        corticalData[z][y * width + x] = 255;
                    }
                }
            }
        }

        // create a result to return
        BoneFragmentsSegmentationResult result = new BoneFragmentsSegmentationResult();
        
        // TODO: use the info of all infos

        // only imgInfos[0] is used
        FileInfo imgInfo = imgInfos[0];

        int boneThreshold = 0;
        int corticalThreshold = 0;

        if(generateOutInfo)
        {
            result.CandidateBones = new Image[images.length];
            result.Cortical = new Image[images.length];
            result.Bones = new Image[images.length];
        }

        // iterate on the images getting their segmented regions (1) *** Bones buffers. short[][]
        for(int imgIndex = 0; imgIndex < images.length; imgIndex++)
        {
            // convert image to 255 range of intensities
            Image image = convertMedicalShortImageTo255(images[imgIndex]);
            
            // get short buffers of each image
            data = ImageProcessor.getImageDataShort(image);
            imagesData[imgIndex] = data[0];

            // and get image information
            width = ImageProcessor.getWidth(image);
            height = ImageProcessor.getHeight(image);
            cm = ImageProcessor.getColorModel(image);
            dataByte = ImageProcessor.isDataBytes(image);

            short[][] mapTable = new short[4][256];
            if(imgInfo != null)
            {
                boneThreshold = (int)(_boneThreshold - imgInfo.rescaleIntercept) * 255 / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
                corticalThreshold = (int)(_corticalThreshold - imgInfo.rescaleIntercept) * 255 / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
            }
            else
            {
                boneThreshold = 190;
                corticalThreshold = 210;
            }

            // Create temp image then threshold it on bone level using boneThreshold
            for(int chn = 0; chn < 3; chn++)
            {
              for(int i = 0; i < 256; i++)
              {
                 mapTable[chn][i] = 0;
                 if(i >= boneThreshold)
                 {
                     mapTable[chn][i] = 255;
                 }
              }
            }
            for(int i = 0; i < 256; i++)
            {
                mapTable[3][i] = 255;
            }

            Image candidateBonesMask = ImageProcessor.ImageRemap(image, mapTable);
            if(generateOutInfo)
            {
                result.CandidateBones[imgIndex] = candidateBonesMask;
            }

            // get the data that represents the candidate bones mask in short format
            data = ImageProcessor.getImageDataShort(candidateBonesMask);
            numOfComponents = data.length;

            bonesData[imgIndex] = data[0]; // only use the first component

            // build the cortical map table
            for(int chn = 0; chn < 3; chn++)
            {
              for(int i = 0; i < 256; i++)
              {
                 mapTable[chn][i] = 0;
                 if(i >= corticalThreshold)
                 {
                     mapTable[chn][i] = 255;
                 }

              }
            }
        }

        //  save the boundary cortical regions before we reconstruct it
        short[][] corticalDataDistance = new short[images.length][];
        for(int i = 0; i < corticalDataDistance.length; i++)
        {
            corticalDataDistance[i] = new short[corticalData[i].length];
            System.arraycopy(corticalData[i], 0, corticalDataDistance[i], 0, corticalData[i].length);
        }

        System.out.println("start image reconstruction");
        System.out.println("time =" + System.currentTimeMillis());

        // connect bones and cortical together
        short[][] reconstructedData = null;

        ImageReconstruct reconstruct = new ImageReconstruct(_numberOfNeighbours);
        reconstructedData = reconstruct.reconstructBuffer(bonesData, corticalData, width, height, images.length);

        // get the images of the reconstructed buffer
        if(generateOutInfo)
        {
            data = new short[numOfComponents][width * height];
            for(int imgIndex = 0; imgIndex < images.length; imgIndex++)
            {
                for(int i=0;i < data.length; i++)
                {
                    if(i != 3)
                    {
                        // copy the reconstructed data to the band, and exclude alpha band
                        System.arraycopy(reconstructedData[imgIndex], 0, data[i], 0, data[i].length);
                    }
                }

                result.Bones[imgIndex] = ImageProcessor.generateImageFromShortData(dataByte, cm, width, height, data);
            }
        }

        System.out.println("Finished image reconstruction");
        System.out.println("time =" + System.currentTimeMillis());

        System.out.println("start distance generation");
        
        // Calculate distance from background using the reconstructed data with the cortical regions as walls
        int maxDistance = 15;
        // Walls are the caller's cortical regions, taken before reconstructBuffer receives
        // corticalData.
        short[][] distance = generateDistances(reconstructedData, corticalDataDistance, width, height, 26, maxDistance);
        
        // get the images of the distance scaled to 255 by the max distance
        if(generateOutInfo)
        {
            result.Distance = new Image[images.length];

            data = new short[numOfComponents][width * height];
            for(int imgIndex = 0; imgIndex < images.length; imgIndex++)
            {
                // get the distance data
                System.arraycopy(distance[imgIndex], 0, data[0], 0, data[0].length);

                // map it to a 255 scale
                for(int y = 0; y < height; y++)
                {
                    for(int x = 0; x < width; x++)
                    {
                        int index = y * width + x;
                        if(data[0][index] < 0) data[0][index] = 0;
                        data[0][index] = (short)Math.min(255, data[0][index] * 255 / maxDistance);
                    }
                }

                // set the distance data to all color components
                for(int i = 1; i < data.length; i++)
                {
                    if(i != 3)
                    {
                        // copy distance data to the band, and exclude alpha band
                        System.arraycopy(data[0], 0, data[i], 0, data[i].length);
                    }
                }

                result.Distance[imgIndex] = ImageProcessor.generateImageFromShortData(dataByte, cm, width, height, data);
            }
        }

        System.out.println("finished distance generation");
        System.out.println("time =" + System.currentTimeMillis());

        System.out.println("start removing small objects");

        System.out.println("finished removing small objects");
        System.out.println("time =" + System.currentTimeMillis());

        System.out.println("start generating probability");

        // calculate probability data to guide watershed
        ArrayList<BasinSpaceData> basinsSpace = generateBaysianProbabilityDistanceFromCortex(bonesData, corticalDataLabeled, numberOfCorticalLabels, distance, maxDistance/2, width, height, imagesData, boneThreshold, corticalThreshold, _numberOfNeighbours);

        System.out.println("finished generating probability");

        // watershed input is the set of basins with their probability volumes
        WatershedGrayscaleMayer watershedMayer = new WatershedGrayscaleMayer(_numberOfNeighbours);
        watershedMayer.BaysianProbabilityProcessFilterBuffer(basinsSpace);

        // get the result information
        result.WatershedResult = watershedMayer.getPixelsMap3D();
        result.NumberOfFragments = watershedMayer.getLabelCount() - 1;

        result.BoneThreshold = _boneThreshold;
        result.MappedBoneThreshold = boneThreshold;
        result.CorticalThreshold = _corticalThreshold;
        result.MappedCorticalThreshold = corticalThreshold;

        // return the result
        return result;
    }

    private ArrayList<BasinSpaceData> generateBaysianProbabilityDistanceFromCortex(short[][] bonesData, short[][] labeledCorticalData, int numberOfCorticalLabels, short[][] backgroundDistance, int maxDistance, int width, int height, short[][] imagesData, int boneThreshold, int corticalThreshold, int numberOfNeighbours)
    {
        ArrayList<BasinSpaceData> basinSpaceData = new ArrayList<BasinSpaceData>();

        // 1- The cortical regions are already labeled
        int depth = labeledCorticalData.length;

        System.out.println("time =" + System.currentTimeMillis());
        System.out.println("Labling cortical objects");
        // The caller's label count is taken as given. generateBasinsPoints needs it to be at least
        // the largest label present in the volume.
        int numberOfBasins = numberOfCorticalLabels;

        System.out.println("time =" + System.currentTimeMillis());
        System.out.println("generating basins points");
        // 2- From labeled volume generate all the basins points
        ArrayList<ArrayList<Point3i>> basinsPoints = generateBasinsPoints(numberOfBasins, labeledCorticalData, width, height, depth);

        System.out.println("time =" + System.currentTimeMillis());
        System.out.println("generating basins distances");
        // 3- Generate mask of the display data( non cortical and inside the bone region of interest)
        // 4- Visit all points in the generated mask and calculate distance between it and all basins points
        //    Get the minimum distance and put it in the distance volume
        ArrayList<double[][]> distances = generateBasinsDistances(basinsPoints, labeledCorticalData, bonesData, width, height, depth);

        // Must stay before convertDistancesToProbabilitiesPrior_Pw. That call overwrites the
        // distance volumes read here.
        System.out.println("time =" + System.currentTimeMillis());
        System.out.println("generating basin intensities");
        // generate basin intensities
        ArrayList<double[][]> intensities = generateBasinsIntensities(basinsPoints, distances, labeledCorticalData, bonesData, width, height, depth);

        System.out.println("time =" + System.currentTimeMillis());
        System.out.println("generating mapping table");
        // generate mapping table
        double[] mappingTable = GenerateMappingTable(intensities, width, height, depth, imagesData, bonesData, labeledCorticalData, boneThreshold, corticalThreshold, backgroundDistance, maxDistance);

        // map basins volumes using mapping table
        mapIntensitiesToPixelValues(intensities, mappingTable, imagesData, width, height, depth, boneThreshold, corticalThreshold);
        ArrayList<double[][]> pixelValues = intensities;

        System.out.println("time =" + System.currentTimeMillis());
        System.out.println("convertDistancesToProbabilitiesPrior_Pw");
        // 5- Convert the distance volume to Pw
        // The cortical points of the basin will get 1
        // other points will get (1/distance(v, aj)) normalized over all basins
        convertDistancesToProbabilitiesPrior_Pw(distances, labeledCorticalData, width, height, depth);
        ArrayList<double[][]> Pw = distances;

        System.out.println("time =" + System.currentTimeMillis());
        System.out.println("convertPixelValuesToProbabilitiesLikelihood_Pdw");
        // covert the basins volumes to Pdw
        convertPixelValuesToProbabilitiesLikelihood_Pdw(pixelValues, imagesData, width, height, depth, labeledCorticalData, bonesData);
        ArrayList<double[][]> Pdw = pixelValues;

        System.out.println("time =" + System.currentTimeMillis());
        System.out.println("generateProbabilitiesPosterior_Pwd");
        // 7- Generate Pwd for each basin
        ArrayList<double[][]> Pwd = generateProbabilitiesPosterior_Pwd(Pdw, Pw, width, height, depth, labeledCorticalData, bonesData);
        
        System.out.println("time =" + System.currentTimeMillis());
        System.out.println("generateScaledProbabilities");
        // 8- Generate scaled Pwd Volumes
        ArrayList<short[][]> scaledPwd = generateScaledProbabilities(Pwd, width, height, depth, labeledCorticalData, bonesData, backgroundDistance, maxDistance);

        for(int basinLabel = 1; basinLabel < scaledPwd.size(); basinLabel++)
        {
            // create a BasinSpaceData for each label to submit to watershed
            BasinSpaceData basin = new BasinSpaceData();
            // Basins are the caller's own labels, not labels recomputed here.
            basin.BasinData = labeledCorticalData;
            basin.Label = basinLabel;
            basin.SpaceData = scaledPwd.get(basinLabel);
            basin.Width = width;
            basin.Height = height;
            basin.Depth = depth;

            basinSpaceData.add(basin);
        }

        return basinSpaceData;
    }
    
    /**
     * 
     * @param imagesBuffer the original image buffers
     * @param imageWidth image width
     * @param imageHeight image height
     * @param corticalThreshold pixel values >= corticalThreshold are cortical values
     * @param boneThreshold pixel values >= boneThreshold are bone values
     * @param max_noise_size cortical regions with this size in voxels or less are removed
     * @param generateOutInfo is a flag to set if we need to generate segmented image or not
     * 
     * @return 
     */
    public BoneFragmentsSegmentationResult boneFragmentsSegmentationImageBaysianProbabilityDistanceBuffer(short[][] imagesBuffer, int imageWidth, int imageHeight, int corticalThreshold, int boneThreshold, int max_noise_size, boolean generateOutInfo) throws Exception
    {
        // Note the parameter order: corticalThreshold comes before boneThreshold. The thresholds
        // compare directly with buffer values, which are not converted to 255.
        // GenerateMappingTable indexes a 256-entry table by those values, so they must lie in
        // 0..255.
        if(imagesBuffer == null) return null;

        // TODO: we should remove duplicate code between this method and BoneSegmentationImage.
        // TODO: I should introduce a generic method for converting images to specific formats
        // TODO: I should use a generic method for calculating the reconstruct buffers.

        // (1) *** Bones buffers. short[][]
        short[][] bonesData = new short[imagesBuffer.length][];
        // (2) *** Cortical mask buffers. short[][]
        short[][] corticalData = new short[imagesBuffer.length][];
        // (3) *** Images short buffers.
        short[][] imagesData = new short[imagesBuffer.length][];

        // create a result to return
        BoneFragmentsSegmentationResult result = new BoneFragmentsSegmentationResult();
        
        if(generateOutInfo)
        {
            result.CandidateBones = new Image[imagesBuffer.length];
            result.Cortical = new Image[imagesBuffer.length];
            result.Bones = new Image[imagesBuffer.length];
        }

        // iterate on the images getting their segmented regions (1) *** Bones buffers. short[][] and (2) *** Cortical mask buffers. short[][]
        for(int imgIndex = 0; imgIndex < imagesBuffer.length; imgIndex++)
        {
            // Each slice is copied into width * height cells. A shorter slice leaves trailing
            // zeros; a longer one throws.
            imagesData[imgIndex] = new short[imageWidth * imageHeight];
            System.arraycopy(imagesBuffer[imgIndex], 0, imagesData[imgIndex], 0, imagesBuffer[imgIndex].length);
            
            // get the data that represents the candidate bones mask in short format
            bonesData[imgIndex] = new short[imageWidth * imageHeight];
            for(int y = 0; y < imageHeight; y++)
            {
                for(int x = 0; x < imageWidth; x++)
                {
                    bonesData[imgIndex][y * imageWidth + x] = 0;
                    if(imagesData[imgIndex][y * imageWidth + x] >= boneThreshold)
                    {
                        bonesData[imgIndex][y * imageWidth + x] = 255;
                    }
                }
            }

            // get the cortical mask( image remapped by cortical Threshold)
            corticalData[imgIndex] = new short[imageWidth * imageHeight];
            for(int y = 0; y < imageHeight; y++)
            {
                for(int x = 0; x < imageWidth; x++)
                {
                    corticalData[imgIndex][y * imageWidth + x] = 0;
                    if(imagesData[imgIndex][y * imageWidth + x] >= corticalThreshold)
                    {
                        corticalData[imgIndex][y * imageWidth + x] = 255;
                    }
                }
            }
        }

        //  save the boundary cortical regions before we reconstruct it
        short[][] corticalDataSave = new short[imagesData.length][];
        short[][] corticalDataDistance = new short[imagesData.length][];
        // Same split as the image variants. One copy becomes seed labels after noise removal; the
        // other stays the wall mask for the distance step.
        for(int i = 0; i < corticalDataSave.length; i++)
        {
            corticalDataSave[i] = new short[corticalData[i].length];
            System.arraycopy(corticalData[i], 0, corticalDataSave[i], 0, corticalData[i].length);

            corticalDataDistance[i] = new short[corticalData[i].length];
            System.arraycopy(corticalData[i], 0, corticalDataDistance[i], 0, corticalData[i].length);
        }

        System.out.println("start image reconstruction");
        System.out.println("time =" + System.currentTimeMillis());

        // connect bones and cortical together
        short[][] reconstructedData = null;

        ImageReconstruct reconstruct = new ImageReconstruct(_numberOfNeighbours);
        reconstructedData = reconstruct.reconstructBuffer(bonesData, corticalData, imageWidth, imageHeight, imagesData.length);

        System.out.println("Finished image reconstruction");
        System.out.println("time =" + System.currentTimeMillis());

        System.out.println("start distance generation");
        
        // Calculate distance from background using the reconstructed data with the cortical regions as walls
        int maxDistance = 15;
        // Distances are measured within the reconstructed bone, with the unfiltered cortical mask
        // as walls.
        short[][] distance = generateDistances(reconstructedData, corticalDataDistance, imageWidth, imageHeight, 26, maxDistance);
        
        System.out.println("finished distance generation");
        System.out.println("time =" + System.currentTimeMillis());

        System.out.println("start removing small objects");
        
        // remove all the cortical regions that has size up to max_noise_size voxels
        Vector<Integer> volumes = new Vector<Integer>();
        // Relabels corticalDataSave in place before small objects are removed.
        labelObjects(corticalDataSave, imageWidth, imageHeight, _numberOfNeighbours, volumes);
        // Objects of up to max_noise_size voxels are removed from the seed labels. The wall copy
        // keeps them.
        removeSmallObjects(corticalDataSave, imageWidth, imageHeight, volumes, max_noise_size);

        System.out.println("finished removing small objects");
        System.out.println("time =" + System.currentTimeMillis());

        System.out.println("start generating probability");

        // calculate probability data to guide watershed
        ArrayList<BasinSpaceData> basinsSpace = generateBaysianProbabilityDistance(bonesData, corticalDataSave, distance, maxDistance/2, imageWidth, imageHeight, imagesData, boneThreshold, corticalThreshold, _numberOfNeighbours);

        System.out.println("finished generating probability");
        System.out.println("start watershed");
        System.out.println("time =" + System.currentTimeMillis());

        // watershed input is the set of basins with their probability volumes
        WatershedGrayscaleMayer watershedMayer = new WatershedGrayscaleMayer(_numberOfNeighbours);
        watershedMayer.BaysianProbabilityProcessFilterBuffer(basinsSpace);

        System.out.println("finished watershed");
        System.out.println("time =" + System.currentTimeMillis());

        // get the result information
        result.WatershedResult = watershedMayer.getPixelsMap3D();
        result.NumberOfFragments = watershedMayer.getLabelCount() - 1;

        // The result reports the fields as raw thresholds and the parameters used here as mapped
        // thresholds.
        result.BoneThreshold = _boneThreshold;
        result.MappedBoneThreshold = boneThreshold;
        result.CorticalThreshold = _corticalThreshold;
        result.MappedCorticalThreshold = corticalThreshold;

        // return the result
        return result;
    }

    /**
     * Reads an image from a text file (width, height, then one value per line),
     * segments it and writes the fragment labels to the result file
     * @param imageFileName
     * @param resultFileName
     */
    public void boneFragmentsSegmentationImageBaysianProbabilityDistanceBufferTest(String imageFileName, String resultFileName, int corticalThreshold, int boneThreshold, int max_noise_size) throws Exception
    {
        // read the images from the specified file
        try (BufferedReader bufRead = new BufferedReader(new FileReader(imageFileName)))
        {
          // File format: width on the first line, height on the second, then width * height
          // values, one per line. This is a single slice.
          int count = 0;
          String line = bufRead.readLine();
          int imageWidth = Integer.parseInt(line);
          line = bufRead.readLine();
          int imageHeight = Integer.parseInt(line);
          short[][] imageBuffer = new short[1][imageWidth * imageHeight];

          while ( line != null)
          {
            line = bufRead.readLine();
            if(line == null) break;
            // More values than width * height throws ArrayIndexOutOfBoundsException, which
            // reaches the caller.
            imageBuffer[0][count] = Short.parseShort(line);
            count++;
          }
          
          // A value count other than width * height returns without segmenting or writing
          // anything.
          if(count != (imageWidth * imageHeight)) return;

          BoneFragmentsSegmentationResult result = boneFragmentsSegmentationImageBaysianProbabilityDistanceBuffer(imageBuffer, imageWidth, imageHeight, corticalThreshold, boneThreshold, max_noise_size, false);

          FileWriter outFile = new FileWriter(resultFileName);
          BufferedWriter bufWrite = new BufferedWriter(outFile);

          // write the result to the specified file
          bufWrite.write(imageWidth + "\r\n");
          // The output uses the same layout as the input, with CRLF line ends and one label per
          // pixel, read from WatershedResult[slice][y][x].
          bufWrite.write(imageHeight + "\r\n");
          
          for(int imgNum = 0; imgNum < imageBuffer.length; imgNum++)
          {
            for(int yidx = 0; yidx < imageHeight; yidx++)
            {
                for(int xidx = 0; xidx < imageWidth; xidx++)
                {
                    // Labels below 1 are written as 0.
                    if(result.WatershedResult[imgNum][yidx][xidx].Label >= 1)
                    {
                        bufWrite.write(result.WatershedResult[imgNum][yidx][xidx].Label + "\r\n");
                    }
                    else
                    {
                        bufWrite.write("0" + "\r\n");
                    }
                }
            }
          }

          bufWrite.close();
        }
        catch (IOException e) 
        {
            e.printStackTrace();
        }
    }


    /**
    * Accumulates the intensity statistics of the image into its blocks
    * @param image
    * @param imageInfo
    * @param minIntensity
    * @param maxIntensity
    */
     private static void divideImageIntoBlock(Image image, FileInfo imageInfo, double minIntensity, double maxIntensity, ImageBlocks blocks, int blocksX, int blocksY, int imageIndex, int minBoneIntensity)
     {
       int pixelVal;
       float scale;
       double max;
       double min;
       double rescaleInter = 0;
       double rescaleSlope = 1;

       BufferedImage bi = ImageProcessor.toBufferedImage(image);

       max = maxIntensity;
       min = minIntensity;

       if(imageInfo != null)
       {
           rescaleInter = imageInfo.rescaleIntercept;
           rescaleSlope = imageInfo.rescaleSlope;
       }

       // scale maps the full 16-bit range onto the intensity range, and dividing by it reverses
       // the mapping. Example: min 0 and max 4095 give a scale of about 16, so a stored value of
       // 32768 becomes 2048.
       scale = 65535.0f / (float)(max - min);

       int width = ImageProcessor.getWidth(image);
       int height = ImageProcessor.getHeight(image);

       int blockIndexX, blockIndexY, blockIndexZ;
       // Slice i falls into block i * numBlocksZ / ImageLength along z. Example: 100 slices in 4
       // blocks puts slice 30 in block 1.
       blockIndexZ = (imageIndex * blocks.numBlocksZ)/blocks.ImageLength;
       ImageBlock blk;

       if(bi.getType() == BufferedImage.TYPE_USHORT_GRAY)
       {
           short[] dataShort = ImageProcessor.getDataShorts(image);
           for(int p = 0; p < dataShort.length; p++)
           {
              pixelVal = dataShort[p];
              // The sample is read as unsigned 16-bit: -1 becomes 65535.
              if(pixelVal < 0) pixelVal += 65536;

              pixelVal = (int)(pixelVal / scale + min);

              // Slope and intercept are applied only when they differ from 1 and 0.
              // minBoneIntensity is therefore compared in rescaled units.
              if(rescaleInter != 0 || rescaleSlope != 1)
              {
                  // scale the value by rescale inter and slope
                  pixelVal = (int)(pixelVal * rescaleSlope + rescaleInter);
              }

              // get block index using x, y and imageIndex
              int y = p / blocks.ImageWidth;
              int x = p - (y * blocks.ImageWidth);

              // Integer division spreads pixels evenly over blocks. Example: width 512 in 4 blocks
              // puts x = 300 in block 300 * 4 / 512 = 2.
              blockIndexX = (x * blocks.numBlocksX)/blocks.ImageWidth;
              blockIndexY = (y * blocks.numBlocksY)/blocks.ImageHeight;

              blk = blocks.Blocks[blockIndexX][blockIndexY][blockIndexZ];
              blk.IntensitySum += pixelVal;
              blk.PixelsCount++;
              if(pixelVal >= minBoneIntensity)
              {
                  blk.BoneIntensitySum += pixelVal;
                  blk.BonePixelsCount++;
              }
              else
              {
                  blk.NonBoneIntensitySum += pixelVal;
                  blk.NonBonePixelsCount++;
              }
           }
       }
       else
       {
           int[] dataInt = ImageProcessor.getDataInts(image);
           for(int p = 0; p < dataInt.length; p++)
           {
              pixelVal = dataInt[p];
              // Int samples are multiplied by 256 to bring 0..255 onto the 16-bit scale before the
              // same inverse mapping. Example: 128 becomes 32768.
              pixelVal = pixelVal * 256;
              if(pixelVal < 0) pixelVal += 65536;

              pixelVal = (int)(pixelVal / scale + min);

              if(rescaleInter != 0 || rescaleSlope != 1)
              {
                  // scale the value by rescale inter and slope
                  pixelVal = (int)(pixelVal * rescaleSlope + rescaleInter);
              }


              // get block index using x, y and imageIndex
              int y = p / blocks.ImageWidth;
              int x = p - (y * blocks.ImageWidth);

              blockIndexX = (x * blocks.numBlocksX)/blocks.ImageWidth;
              blockIndexY = (y * blocks.numBlocksY)/blocks.ImageHeight;

              blk = blocks.Blocks[blockIndexX][blockIndexY][blockIndexZ];
              blk.IntensitySum += pixelVal;
              blk.PixelsCount++;
              if(pixelVal >= minBoneIntensity)
              {
                  blk.BoneIntensitySum += pixelVal;
                  blk.BonePixelsCount++;
              }
              else
              {
                  blk.NonBoneIntensitySum += pixelVal;
                  blk.NonBonePixelsCount++;
              }
           }
       }
    }

    /**
     * 
     * @param images
     * @param imageInfos
     * @param minBoneIntensity
     * @return
     */
    public static ImageBlocks divideImagesIntoBlocks(Image[] images, FileInfo[] imageInfos, int blocksX, int blocksY, int blocksZ, int minBoneIntensity)
    {
        // One minimum and one maximum over all slices, so every slice is converted with the same
        // scale.
        double maxIntensity = Double.MIN_VALUE;

        if(imageInfos != null)
        {
            for(int i = 0; i < imageInfos.length; i++)
            {
                double temp = imageInfos[i].ImageMaxIntensityValues;
                if(temp > maxIntensity) maxIntensity = temp;
            }
        }

        double minIntensity = Double.MAX_VALUE;

        if(imageInfos != null)
        {
            for(int i = 0; i < imageInfos.length; i++)
            {
                double temp = imageInfos[i].ImageMinIntensityValues;
                if(temp < minIntensity) minIntensity = temp;
            }
        }

        // create blocks that includes the number of blocks for
        // every axis and the corner dimenstions for every block
        int width = ImageProcessor.getWidth(images[0]);
        int height = ImageProcessor.getHeight(images[0]);

        // create a block class
        ImageBlocks blocks = new ImageBlocks(blocksX, blocksY, blocksZ, width, height, images.length, minBoneIntensity);

        for(int i = 0; i < images.length; i++)
        {
            // divide each image into blocks and calculate its statistics
            divideImageIntoBlock(images[i], imageInfos[i], minIntensity, maxIntensity, blocks, blocksX, blocksY, i, minBoneIntensity);
        }

        // calculate avarage information for every block
        for(int x = 0; x < blocksX; x++)
        {
            for(int y = 0; y < blocksY; y++)
            {
                for(int z = 0; z < blocksZ; z++)
                {
                    ImageBlock blk = blocks.Blocks[x][y][z];

                    // Corners use the same integer division as the block index, so each block
                    // covers [min, max) with no gaps. Example: width 512 in 3 blocks gives 0–170,
                    // 170–341 and 341–512.
                    blk.minCornerX = (x * blocks.ImageWidth) / blocks.numBlocksX;
                    blk.maxCornerX = ((x + 1) * blocks.ImageWidth) / blocks.numBlocksX;
                    blk.minCornerY = (y * blocks.ImageHeight) / blocks.numBlocksY;
                    blk.maxCornerY = ((y + 1) * blocks.ImageHeight) / blocks.numBlocksY;
                    blk.minCornerZ = (z * blocks.ImageLength) / blocks.numBlocksZ;
                    blk.maxCornerZ = ((z + 1) * blocks.ImageLength) / blocks.numBlocksZ;
                    blk.Average = blk.IntensitySum / blk.PixelsCount;

                    if(blk.BonePixelsCount != 0)
                    {
                        blk.BoneAverage = blk.BoneIntensitySum / blk.BonePixelsCount;
                    }

                    if(blk.NonBonePixelsCount != 0)
                    {
                        blk.NonBoneAverage = blk.NonBoneIntensitySum / blk.NonBonePixelsCount;
                    }

                    // Totals take in every block, so the overall bone average is weighted by pixel
                    // count, not by block.
                    blocks.TotalBoneIntensitySum += blk.BoneIntensitySum;
                    blocks.TotalBonePixelsCount += blk.BonePixelsCount;
                }
            }
        }

        // calculate total average bones
        blocks.BoneAverage = blocks.TotalBoneIntensitySum / blocks.TotalBonePixelsCount;

        return blocks;
    }

    /**
    * Marks the pixels of the image whose values are in [minThreshold, maxThreshold) as soft tissue
    * @param image
    * @param imageInfo
    * @param minIntensity
    * @param maxIntensity
    */
     private static void segmentSoftTissueImage(Image image, FileInfo imageInfo, double minIntensity, double maxIntensity, int minThreshold, int maxThreshold, char[] softTissue)
     {
       int pixelVal;
       float scale;
       double max;
       double min;
       double rescaleInter = 0;
       double rescaleSlope = 1;

       BufferedImage bi = ImageProcessor.toBufferedImage(image);

       max = maxIntensity;
       min = minIntensity;

       if(imageInfo != null)
       {
           rescaleInter = imageInfo.rescaleIntercept;
           rescaleSlope = imageInfo.rescaleSlope;
       }

       scale = 65535.0f / (float)(max - min);

       int width = ImageProcessor.getWidth(image);
       int height = ImageProcessor.getHeight(image);

       if(bi.getType() == BufferedImage.TYPE_USHORT_GRAY)
       {
           short[] dataShort = ImageProcessor.getDataShorts(image);
           for(int p = 0; p < dataShort.length; p++)
           {
              pixelVal = dataShort[p];
              if(pixelVal < 0) pixelVal += 65536;

              pixelVal = (int)(pixelVal / scale + min);

              if(rescaleInter != 0 || rescaleSlope != 1)
              {
                  // scale the value by rescale inter and slope
                  pixelVal = (int)(pixelVal * rescaleSlope + rescaleInter);
              }

              // The range is half-open: minThreshold counts as soft tissue and maxThreshold does
              // not.
              if(pixelVal >= minThreshold && pixelVal < maxThreshold)
              {
                  softTissue[p] = 1;
              }
              else softTissue[p] = 0;
           }
       }
       else
       {
           int[] dataInt = ImageProcessor.getDataInts(image);
           for(int p = 0; p < dataInt.length; p++)
           {
              pixelVal = dataInt[p];
              // Int samples are multiplied by 256 onto the 16-bit scale, as in
              // divideImageIntoBlock.
              pixelVal = pixelVal * 256;
              if(pixelVal < 0) pixelVal += 65536;

              pixelVal = (int)(pixelVal / scale + min);

              if(rescaleInter != 0 || rescaleSlope != 1)
              {
                  // scale the value by rescale inter and slope
                  pixelVal = (int)(pixelVal * rescaleSlope + rescaleInter);
              }

              if(pixelVal >= minThreshold && pixelVal < maxThreshold)
              {
                  softTissue[p] = 1;
              }
              else softTissue[p] = 0;
          }
       }
    }

    /**
     * @param images
     * @param imageInfos
     * @param bonePoints
     * @return
     */
    public static char[][] segmentSoftTissueImages(Image[] images, FileInfo[] imageInfos, int minThreshold, int maxThreshold, Point3i[][] bonePoints)
    {
        double maxIntensity = Double.MIN_VALUE;

        if(imageInfos != null)
        {
            for(int i = 0; i < imageInfos.length; i++)
            {
                double temp = imageInfos[i].ImageMaxIntensityValues;
                if(temp > maxIntensity) maxIntensity = temp;
            }
        }

        double minIntensity = Double.MAX_VALUE;

        if(imageInfos != null)
        {
            for(int i = 0; i < imageInfos.length; i++)
            {
                double temp = imageInfos[i].ImageMinIntensityValues;
                if(temp < minIntensity) minIntensity = temp;
            }
        }

        // All slices are assumed to share the first slice's size.
        int width = ImageProcessor.getWidth(images[0]);
        int height = ImageProcessor.getHeight(images[0]);
        int depth = images.length;

        // create the soft tissue mask volume
        char[][] softTissue = new char[depth][width * height];

        for(int i = 0; i < images.length; i++)
        {
            // mark the soft tissue pixels of each image
            segmentSoftTissueImage(images[i], imageInfos[i], minIntensity, maxIntensity, minThreshold, maxThreshold, softTissue[i]);
        }

        // remove the points of the bones 
        if(bonePoints != null)
        {
            // Bone points are cleared after thresholding, so they are never soft tissue whatever
            // their value. Each point must lie inside the volume.
            for(int i = 0; i < bonePoints.length; i++)
            {
                for(int j = 0; j < bonePoints[i].length; j++)
                {
                    Point3i pt = bonePoints[i][j];
                    softTissue[pt.z][pt.y * width + pt.x] = 0;
                }
            }
        }

        return softTissue;
    }
}
