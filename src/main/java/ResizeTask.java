/*
 * Resizes or copies one image described by five positional string arguments. An input larger than
 * the crossover size is renamed to .jpg, but a PNG source with any pixel that is not fully opaque
 * goes back to .png. When the scale is 1 and the format is unchanged, the file is copied byte for
 * byte; otherwise Thumbnailator writes it. On failure the method prints diagnostics, waits for a
 * byte on standard input, and throws a RuntimeException that BatchResize's pool wrapper stores.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;
import net.coobird.thumbnailator.resizers.configurations.Antialiasing;
import net.coobird.thumbnailator.resizers.configurations.ScalingMode;

/**
 * ResizeTask
 *
 * Multithreading-ready resize-single-image task
 * based on Thumbnailator library
 */
public class ResizeTask implements Runnable  {
	/**
	 * Any name not ending in jpg or jpeg counts as PNG, and that includes bmp.
	 */
	static final byte TYPE_JPG = 1;
	static final byte TYPE_PNG = 0;
	private boolean verbose = false;
	private String args[];

	public ResizeTask(String[] args, boolean verbose){
		this.args = args;
		this.verbose = verbose;
	}

	/**
	 * Runs a single task from the command line with verbose output, using the same five arguments.
	 */
	public static void main(String[] args){
		new ResizeTask(args, true).run();
	}

	@Override
	public void run() {
		BufferedImage bi = null;
		String inFilename = args[0];
		String outFilename = args[1];
		double scale = 1;
		double quality = 1;
		int JPGsizeCrossover = 0;
		try {
			// A missing or non-numeric argument throws into the catch below.
			scale = Double.parseDouble(args[2]);
			quality = Double.parseDouble(args[3]);
			JPGsizeCrossover = Integer.parseInt(args[4]);

			if(verbose)System.out.println("Processing: "+inFilename);

			// For example, with a crossover of 100000, a 250000-byte a.png gets the output name
			// a.jpg.
			File inFile = new File(inFilename);
			// if we are supposed to convert this to JPG
			if(JPGsizeCrossover>0 && inFile.length() > JPGsizeCrossover){
				// switch out the suffix
				outFilename = outFilename.substring(0, outFilename.lastIndexOf(".")) + ".jpg";
				if(verbose)System.out.println("Convert to JPG: "+outFilename);
			}

			byte outFileType = TYPE_PNG;
			if(outFilename.toLowerCase().endsWith("jpg") || outFilename.toLowerCase().endsWith("jpeg"))
				outFileType = TYPE_JPG;
			byte inFileType = TYPE_PNG;
			if(inFilename.toLowerCase().endsWith("jpg") || inFilename.toLowerCase().endsWith("jpeg"))
				inFileType = TYPE_JPG;

			// The copy happens before decoding, so such files are never read into memory.
			if(scale == 1 && outFileType == inFileType){
				if(verbose)System.out.println("No scaling or format conversion required (just copy the file)...");
				Files.copy(
					inFile.toPath(),
					(new File(outFilename).toPath()),
					StandardCopyOption.REPLACE_EXISTING
				);
				return;
			}

			// read the file to be resized, into memory
			bi = ImageIO.read(inFile);

			// ask if we are on a JPG->PNG transparency edge case...
			if(outFileType == TYPE_JPG && inFileType == TYPE_PNG && bi != null){
				// check for alpha values to switch from JPG to PNG
				if(verbose)System.out.println("Input Image Size: width("+ bi.getWidth() +") x height("+ bi.getHeight()+")");
				int i = 0;
				boolean hasTransparency = false;
				// One ARGB int per pixel, width * height in total.
				int[] pixels = new int[bi.getWidth() * bi.getHeight()];
				bi.getRGB(0, 0, bi.getWidth(), bi.getHeight(), pixels, 0, bi.getWidth());

				for( ; i<pixels.length && !hasTransparency; i++){
					// The unsigned shift isolates the alpha byte, e.g. 0x80FFFFFF gives 0x80,
					// which is below 0xff. The loop stops at the first such pixel.
					if((pixels[i]>>>24) < 0xff) hasTransparency = true;
					else
						hasTransparency = false;
				}
				if(hasTransparency){
					outFileType = TYPE_PNG;
					// switch out the suffix
					outFilename = outFilename.substring(0, outFilename.lastIndexOf(".")) + ".png";
					// the loop has already stepped past the transparent pixel
					if(verbose)System.out.println("Found Transparency @ "+(i-1)+" ("+ Integer.toHexString(pixels[i-1]) +" , "+ Integer.toHexString(pixels[i-1]>>24) +"): switching to PNG...");
				}
			}

			if(verbose)
				System.out.println("Output File: "+outFilename);

			// Checked again because the transparency test can switch the output back to PNG,
			// making the types equal again.
			if(scale == 1 && outFileType == inFileType){
				if(verbose)System.out.println("No scaling or format conversion required (just copy the file)...");
				Files.copy(
					inFile.toPath(),
					(new File(outFilename).toPath()),
					StandardCopyOption.REPLACE_EXISTING
				);
			} else {
				String outputFormat;
				if(outFileType == TYPE_PNG)
					outputFormat = "PNG";
				else // outFileType == TYPE_JPG
					outputFormat = "JPG";

				Thumbnails.Builder<?> tb;
				// ImageIO.read returns null when no reader handles the file, and Thumbnailator
				// then reads it from disk itself.
				if(bi != null)
					tb = Thumbnails.of(bi);
				else
					tb = Thumbnails.of(inFile);

				tb = tb.outputFormat(outputFormat);

				if(verbose)
					System.out.println("Scaling by: "+ scale);
				if(verbose)
					System.out.println("Quality Setting: "+quality);

				// scale with bilinear filtering and antialiasing; a scale of 1 only converts the format
				if(scale != 1)
					tb = tb
						.scalingMode(ScalingMode.BILINEAR)
						.antialiasing(Antialiasing.ON)
						.outputQuality(quality)
						.scale(scale);
				else
					tb = tb.outputQuality(quality).scale(1);

				tb.toFile(outFilename);
			}
			return;

		} catch (Exception e){

			System.out.println();
			System.out.println("--- CRITICAL ERROR DURING RESIZE ---");
			System.out.println("IN: "+inFilename);
			System.out.println("OUT: "+outFilename);
			System.out.println("scale = "+scale);
			System.out.println("quality = "+quality);
			System.out.println("JPGsizeCrossover = "+JPGsizeCrossover);
			if(bi != null){
				System.out.println("IMG W = "+ bi.getWidth());
				System.out.println("IMG H = "+ bi.getHeight());
			} else
				System.out.println("bi == null (probably could not read input file)");
			e.printStackTrace();
			try {
				// Blocks until a byte arrives on standard input, so the caller's pool and its wait
				// loop cannot finish until then.
				System.in.read();
			} catch(Exception ex){}
			throw new RuntimeException(e);
		}
	}
}
