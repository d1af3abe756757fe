import algorithms.morph.segmentation.BoneFragmentsSegmentationResult;
import algorithms.morph.segmentation.BoneSegmentation;
import algorithms.morph.segmentation.fast.bone.BoneFragmentsSegmentationPwt;
import algorithms.morph.segmentation.fast.bone.BoneLabel;
import algorithms.morph.segmentation.fast.bone.BonePWTResult;

import java.awt.Image;
import java.awt.image.BufferedImage;

import loaders.FileInfo;

/**
 * Builds a small CT stack of two bone fragments joined by a thin bridge, segments it with
 * BoneSegmentation.boneFragmentsSegmentationImage and BoneFragmentsSegmentationPwt.Run, and prints
 * each one's fragment count and the labels of the middle slice ('.' outside any fragment, '#' on a
 * watershed line).
 */
public class FragmentsExample {

    static final int WIDTH = 48, HEIGHT = 24, DEPTH = 3;

    // rescaled value at (x, y): two blocks with a cortical wall (1200) around trabecular bone (300)
    static int value(int x, int y) {
        boolean inA = x >= 2 && x < 22, inB = x >= 26 && x < 46;
        if ((inA || inB) && y >= 2 && y < 22) {
            int blockX = inA ? x - 2 : x - 26, blockY = y - 2;
            return (blockX < 5 || blockX >= 15 || blockY < 5 || blockY >= 15) ? 1200 : 300;
        }
        return (x >= 22 && x < 26 && y >= 10 && y < 14) ? 300 : 0;
    }

    static void print(int[][] labels) {
        for (int[] row : labels) {
            StringBuilder line = new StringBuilder();
            for (int label : row)
                line.append(label < 0 ? '.' : label == 0 ? '#' : (char)('0' + label % 10));
            System.out.println(line);
        }
    }

    public static void main(String[] args) throws Exception {
        // 16-bit slices stretched from the stored range 0..4095, rescaled by intercept -1024
        FileInfo info = new FileInfo();
        info.rescaleIntercept = -1024;
        info.ImageMaxIntensityValues = 4095;
        Image[] images = new Image[DEPTH];
        FileInfo[] infos = new FileInfo[DEPTH];
        for (int z = 0; z < DEPTH; z++) {
            BufferedImage slice = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_USHORT_GRAY);
            for (int y = 0; y < HEIGHT; y++)
                for (int x = 0; x < WIDTH; x++)
                    slice.getRaster().setSample(x, y, 0, (value(x, y) + 1024) * 65535 / 4095);
            images[z] = slice;
            infos[z] = info;
        }

        BoneFragmentsSegmentationResult watershed = new BoneSegmentation().boneFragmentsSegmentationImage(images, infos, false);
        System.out.println("BoneSegmentation.boneFragmentsSegmentationImage: " + watershed.NumberOfFragments + " fragments");
        int[][] labels = new int[HEIGHT][WIDTH];
        for (int y = 0; y < HEIGHT; y++)
            for (int x = 0; x < WIDTH; x++)
                labels[y][x] = watershed.WatershedResult[DEPTH / 2][y][x].Label;
        print(labels);

        BonePWTResult pwt = new BoneFragmentsSegmentationPwt().Run(images, infos, false);
        System.out.println("BoneFragmentsSegmentationPwt.Run: " + pwt.NumberOfFragments + " fragments");
        for (int[] row : labels)
            java.util.Arrays.fill(row, -1);
        for (BoneLabel label : pwt.Labels)
            if (label.Position.z == DEPTH / 2)
                labels[label.Position.y][label.Position.x] = label.Label;
        print(labels);
    }
}
