/*
 * Renames the source tree's entries to lowercase, then writes scaled copies of its png, jpg and
 * bmp images either into one destination subfolder per entry of a target table or, with -webonly,
 * straight into the destination. main parses the options, calls renameToLowercase, then calls the
 * private BatchResize method once per target with scale = target size / source size. That method
 * gives each image to a ResizeTask on a thread pool and waits for the pool to finish. Pool threads
 * report failures through the static threadException, writeSummary collects lines that main prints
 * at the end, and in -iOS mode iOS_copy then gathers the four iOS folders into dest/ios.
 */
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * BatchResize
 *
 * Resize images in a source directory and store outputs to destination directory
 */
public class BatchResize {
	/**
	 * Set by any pool thread whose ResizeTask throws a RuntimeException; the directory call
	 * rethrows it once its pool has finished.
	 */
	private static Exception threadException;
	/**
	 * Set by -v and read by the file filter in iOS_copy; ResizeTask is always constructed with its
	 * own verbose set to false.
	 */
	private static boolean verbose = false;

	/**
	 * Output folder names, indexed in parallel with the two size arrays below; each name equals
	 * the height at the same index, e.g. index 0 is "1536" for 2048 x 1536.
	 */
	private static String targets[] = {"1536","768","640","320","1600","1440","1152","960","800","720","600","480","240","332"};
	private static double[] targets_sizes_widths = {2048,1024,960,480,2560,2560,1536,960,1280,1280,1024,800,320,643};
	private static double[] targets_sizes_heights = {1536,768,640,320,1600,1440,1152,960,800,720,600,480,240,332};

	/**
	 * The four iOS folder names, in parallel with the two arrays below; iOS_copy in main refers to
	 * these folders by the same literal names.
	 */
	private static String iOS_targets[] = {"h1536_@2x~ipad","h768_~ipad","h640_xlarge_ipod@2x","h320_normal_ipod"};
	private static double[] iOS_targets_sizes_heights = {1536,768,640,320};
	private static double[] iOS_targets_sizes_widths = {2048,1024,960,480};
	/**
	 * On the 0..1 scale that ResizeTask passes to Thumbnailator, the same as -quality:80.
	 */
	private static double DEFAULT_JPG_QUALITY = 0.80;
	/**
	 * Built up by writeSummary, one line per call, and printed line by line at the end of main.
	 */
	static String summary = new String();

	/**
	 * Expects [src] [dest] followed by options; any failure while setting up or resizing prints a
	 * message and exits.
	 */
	public static void main(String args[]) {
		for(int i=0;i<args.length;i++)
			System.out.println(i+": "+args[i]);

		// Fewer than three arguments exits with status 0, while the checks below exit with status
		// 1.
		if(args.length<3){
			printUsage("ERROR: args.length < 3");
			System.exit(0);
		}

		if(args[0].length() == 0 || args[1].length() == 0 || args[2].length() == 0) {
			printUsage("1");
			System.exit(1);
		}

		// Help flags are only recognised as the first argument, and only after the length check,
		// so "BatchResize -h" alone fails that check instead.
		if(	args[0].equals("-h") ||
			args[0].equals("\\h") ||
			args[0].equals("-help") ||
			args[0].equals("help") ||
			args[0].equals("--help")
		) {
			printUsage("1");
			System.exit(1);
		}

		String inputDirectoryName = null, outputDirectoryName = null;
		// quality is the JPG default unless -quality is given; srcSize stays 0 unless a -w or -h
		// option is given.
		double srcSize = 0, destSize = 0, quality = DEFAULT_JPG_QUALITY;

		boolean iOS_only = false;
		boolean sizeIsHeight = false; // height would be -h, width is -w
		// Size in bytes above which ResizeTask converts an image to JPG; 0 turns conversion off.
		int JPGsizeCrossover = 0;
		boolean recursive = false;
		boolean webonly = false;

		writeSummary("---[ Resize Summary ]---");

		try {
			// array args start here
			inputDirectoryName = args[0];
			outputDirectoryName = args[1];
			File srcDir = new File(inputDirectoryName);
			File destDir = new File(outputDirectoryName);

			// [dest] may be missing because it is created after the renaming step.
			if(!srcDir.isDirectory() || !srcDir.exists()){
				printUsage("ERROR: [src] must be a directory");
				System.exit(0);
			}
			if(destDir.isFile()){
				printUsage("ERROR: "+ outputDirectoryName +" exists already as a file. [dest] must be a directory (or must not exist)");
				System.exit(0);
			}

			String[] size_args;
			// Options are read from index 2 on, and unknown ones are ignored. -JPG and -quality
			// take their value after ':', while -w, -h and -destSize take it after '='. A bad
			// value for -JPG or -quality is ignored and keeps the default, but a bad size throws
			// into the catch below.
			for(int i=2;i<args.length;i++) {
				if(args[i] == null || args[i].length() == 0)
					continue;
				if(args[i].equals("-iOS")){
					iOS_only = true;
					continue;
				}
				if(args[i].startsWith("-JPG")){
					String[] ss = args[i].split(":");
					try { JPGsizeCrossover = Integer.parseInt(ss[1]); } catch(Exception e){}
					continue;
				}
				if(args[i].startsWith("-quality")){
					String[] ss = args[i].split(":");
					try { quality = Double.parseDouble(ss[1])/100; } catch(Exception e){}
					continue;
				}
				if(args[i].equals("-v")){
					verbose = true;
					continue;
				}
				if(args[i].equals("-r")){
					recursive = true;
					continue;
				}
				// Must be tested before the "-w" prefix test, because "-webonly" also starts with
				// "-w" and would otherwise be parsed as a size and fail.
				if(args[i].equals("-webonly")){
					webonly = true;
					continue;
				}
				if(args[i].startsWith("-w") || args[i].startsWith("-h")){
					size_args = args[i].split("=");
					// For example, -h=1536 gives srcSize 1536 and selects the height tables, while
					// -w=2048 selects the width tables.
					srcSize = Double.parseDouble(size_args[1]);
					sizeIsHeight = size_args[0].equals("-h");
					continue;
				}
				if(args[i].startsWith("-destSize")){
					// Only the -webonly path uses destSize.
					destSize = Double.parseDouble(args[i].split("=")[1]);
					continue;
				}
			}

			if(verbose)
				System.out.println("   --- JPGsizeCrossover = "+JPGsizeCrossover);
			// Quality only matters when JPG conversion is on; without conversion it is forced to 1.
			if(JPGsizeCrossover<=0)
				quality = 1;

		} catch (Exception e){
			printUsage(e.toString());
			System.exit(1);
		}
		// Runs before resizing because the extension tests in BatchResize and iOS_copy are
		// case-sensitive, so a file ending in ".PNG" would otherwise be skipped. It renames files
		// in the source tree in place.
		renameToLowercase(inputDirectoryName, recursive);

		// create destination directory if it does not already exist
		try {
			File destDir = new File(outputDirectoryName);
			if(!destDir.exists()){
				System.out.print("Creating destination folder ["+ outputDirectoryName +"]... ");
				destDir.mkdirs();
				System.out.println("done");
			}
		} catch(Exception e){
			printUsage("ERROR: cannot create destination folder ["+ outputDirectoryName +"]");
			System.exit(1);
		}

		if(!webonly){
			try {
				// resize the images
				String[] _targets = targets;
				// With -w=2048, the width table's index 1 (1024) gives a scale of 0.5 for folder
				// "768".
				double[] _targets_sizes = (sizeIsHeight ? targets_sizes_heights : targets_sizes_widths);
				if(iOS_only){
					_targets = iOS_targets;
					_targets_sizes = (sizeIsHeight ? iOS_targets_sizes_heights : iOS_targets_sizes_widths);
				}

				// One full pass over the source for each target, each pass writing into
				// dest/<target name>.
				for(int i=0;i<_targets.length;i++){
					writeSummary(
						pad(String.valueOf(srcSize),6)+" --> "+
						pad(String.valueOf(_targets_sizes[i]),6)+" ( "+
						pad(_targets[i],18)+" ) [ "+
						pad(String.valueOf(calcScale(srcSize, _targets_sizes[i])), 6)+" ]"
					);
					BatchResize(inputDirectoryName, (outputDirectoryName + File.separator + _targets[i]), recursive, calcScale(srcSize,_targets_sizes[i]), quality, JPGsizeCrossover);
				}
			} catch(Exception e){
				System.err.println("ERROR: exception while trying to resize images.");
				System.err.println(e);
				System.exit(1);
			}

			// In a -iOS run, flattens the four iOS target folders into dest/ios, adding the suffix
			// each one expects. The folder names here must match iOS_targets.
			if(iOS_only) try {
				// copy outputs to iOS folders...
				File iOS_Folder = new File(outputDirectoryName + File.separator + "ios");
				if(!iOS_Folder.exists()){
					System.out.print("Creating iOS destination folder ["+ iOS_Folder.getPath() +"]... ");
					iOS_Folder.mkdirs();
					System.out.println("done");
				}
				iOS_copy(outputDirectoryName, "h320_normal_ipod", iOS_Folder.getAbsolutePath(), "ipod", "");
				writeSummary("iOS Moved: "+ pad("h320_normal_ipod",18) +" --> "+ pad("ipod",10) +" --> ios");
				iOS_copy(outputDirectoryName, "h640_xlarge_ipod@2x", iOS_Folder.getAbsolutePath(), "ipod@2x", "@2x");
				writeSummary("iOS Moved: "+ pad("h640_xlarge_ipod@2x",18) +" --> "+ pad("ipod@2x",10) +" --> ios [@2x]");

				iOS_copy(outputDirectoryName, "h768_~ipad", iOS_Folder.getAbsolutePath(), "ipad", "~ipad");
				writeSummary("iOS Moved: "+ pad("h768_~ipad",18) +" --> "+ pad("ipad",10) +" --> ios [~ipad]");

				iOS_copy(outputDirectoryName, "h1536_@2x~ipad", iOS_Folder.getAbsolutePath(), "ipad@2x", "@2x~ipad");
				writeSummary("iOS Moved: "+ pad("h1536_@2x~ipad",18) +" --> "+ pad("ipad@2x",10) +" --> ios [@2x~ipad]");
			} catch(Exception e){
				System.err.println("ERROR: iOS_Copy: "+ e);
				System.exit(1);
			}
		} else {
			// With -webonly, for example -h=1536 -destSize=768, one pass runs at scale 0.5
			// straight into [dest].
			writeSummary(
				pad(String.valueOf(srcSize),6)+" --> "+
				pad(String.valueOf(destSize),6)+" ( "+
				pad("web",18)+" ) [ "+
				pad(String.valueOf(calcScale(srcSize, destSize)), 6)+" ]"
			);
			// This call is outside any try, so a rethrown threadException ends main with that
			// exception instead of an exit status.
			BatchResize(inputDirectoryName, outputDirectoryName, recursive, calcScale(srcSize, destSize), quality, JPGsizeCrossover);
		}

		String lines[] = BatchResize.summary.split("\n");
		System.out.println();
		for(int i=0;i<lines.length;i++)
			System.out.println(lines[i]);
	}

	/**
	 * Lowercases each entry's name in dir, and with recursive descends into subfolders after
	 * renaming them. Any failure prints usage and exits with status 1.
	 */
	public static void renameToLowercase(String dir, boolean recursive){
		try {
			System.out.print("Renaming all "+ dir +"/* to lowercase... ");
			File inDir = new File(dir);
			// listFiles returns null when dir is not a readable directory; the resulting exception
			// lands in the catch below.
			File[] files = inDir.listFiles();
			boolean fileMoved = false;
			for(int i=0;i<files.length;++i) {
				String fName = files[i].getName();
				String fLowerCaseName = files[i].getName().toLowerCase();

				if(!files[i].getName().equals(fLowerCaseName)){
					// Files.move without REPLACE_EXISTING fails if the lowercase name already
					// exists. The array entry is replaced so that the directory test and the
					// recursion use the new path.
					files[i] = Files.move(files[i].toPath(), files[i].toPath().resolveSibling(fLowerCaseName)).toFile();
					fileMoved = true;
					System.out.println();
					System.out.print("  Moved "+fName+" --> "+fLowerCaseName);
				}

				if(recursive && files[i].isDirectory() && !fName.equals(".") && !fName.equals("..")){
					renameToLowercase(files[i].getPath(), true);
				}
			}
			if(fileMoved)
				System.out.println();
			System.out.println("... done.");
		} catch(Exception e){
			printUsage("ERROR: cannot rename files to lowercase.");
			System.exit(1);
		}
	}

	/**
	 * Right-pads with spaces up to chars, e.g. pad("768",6) is "768   "; longer strings come back
	 * unchanged.
	 */
	private static String pad(String s, int chars){
		int i, diff;
		diff = chars - s.length();
		if(diff >= 0){
			for(i=0;i<diff;i++)
				s = s +" ";
		}
		return s;
	}

	private static void writeSummary(String s){
		summary = summary + s +"\n";
	}

	/**
	 * With no -w or -h option, from is 0, and any positive target size gives Infinity.
	 */
	private static double calcScale(double from, double to){
		return to / from;
	}

	/**
	 * Copies each png and jpg file from baseDir/from into iOS_Folder, inserting fileNameInsert
	 * before the last extension and overwriting existing files. It also creates the folder
	 * baseDir/iOSProfile.
	 */
	private static void iOS_copy(String baseDir, String from, String iOS_Folder, String iOSProfile, String fileNameInsert) throws IOException{
		File iOSProfileFolder = new File(baseDir + File.separator + iOSProfile);
		File iOSFolder = new File(iOS_Folder);

		System.out.println();
		System.out.print("Copying "+ from +" to "+ iOSProfileFolder.getPath() +"... ");
		if(!iOSProfileFolder.exists()){
			iOSProfileFolder.mkdirs();
		}

		// now copy all the png/jpg files, inserting the suffix before the extension
		File srcFolder = new File(baseDir + File.separator + from);
		File[] files = srcFolder.listFiles(new FilenameFilter(){
			@Override
			public boolean accept(File dir, String name){
				// Case-sensitive and lowercase only, matching the renaming done in main; bmp files
				// are not copied.
				String filter = ".*\\.(png|jpg)$";
				if(verbose)System.out.println("FilenameFilter: "+name+" --> "+(name!=null ? name.matches(filter) : "null"));
				return (name != null && name.length() > 4) && name.matches(filter);
			}
		});

		String[] fileNameParts;
		String filename;
		// listFiles gives null if baseDir/from is missing, and the exception then reaches main's
		// catch.
		for(int i=0;i<files.length;++i){

			System.out.print(".");
			fileNameParts = files[i].getName().split("\\.");
			filename = "";
			for(int k=0;k<fileNameParts.length-1;k++){
				filename += (k>0 ? "." : "") + fileNameParts[k];
			}
			filename += fileNameInsert +"."+ fileNameParts[fileNameParts.length-1];
			if(verbose)System.out.println("Copy: "+files[i].getName() +" --> "+ filename);

			Files.copy(
				files[i].toPath(),
				(new File(iOSFolder.getAbsolutePath() + File.separator).toPath()).resolve(filename),
				StandardCopyOption.REPLACE_EXISTING
			);
		}
		System.out.println("done");
		System.out.println();
	}

	private static void printUsage(String err){
		System.out.println();
		System.err.println("ERROR: "+ err);
		System.out.println();
		System.out.println("Usage: BatchResize [src] [dest] [options]");
		System.out.println("  src   source folder to look for images to resize");
		System.out.println("  dest  destination folder to store resized images in");
		System.out.println("  [-w | -h]=####  set the source image reference resolution and whether to resize based on target screen height (-h) or width (-w)");
		System.out.println("  [-w | -h]=####  set the source image reference resolution and whether to resize based on target screen height (-h) or width (-w)");
		System.out.println("  options");
		System.out.println("      -iOS  only do the resizing required for iOS platforms");
		System.out.println("      -JPG:[size]  convert to JPG if file size is > this value");
		System.out.println("      -quality:[0 -> 100]  quality of the JPG output, 100 == max quality");
		System.out.println("      -v    print out a ton of debugging info (verbose)");
		System.out.println("      -r    recursivly process the src directory");
		System.out.println("      -destSize desired height to be output");
		System.out.println();
	}

	// Resize all images inside the input directory by the scale provided
	private static void BatchResize(String inputDirectoryName, String outputDirectoryName, boolean recursive, double scale, double quality, int JPGsizeCrossover){

		// Called once per target folder, and again for each subfolder when recursive is set.
		System.out.println("Batch resizing "+inputDirectoryName +" by a factor of "+scale+" to "+outputDirectoryName);

		File dir = new File(inputDirectoryName);

		// TEST 0: check to make sure input directory actually is a directory...
		if(dir.exists() && !dir.isDirectory()){
			System.out.println();
			System.err.println("ERROR: "+inputDirectoryName +" exists and is not a directory");
			System.exit(1);
		}

		File outDir = new File(outputDirectoryName);

		// TEST 1: check to make sure output directory actually is a directory...
		if(outDir.exists() && !outDir.isDirectory()){
			System.out.println();
			System.err.println("ERROR: "+outputDirectoryName +" exists and is not a directory");
			System.exit(1);
		}

		// create destination directory if it does not already exist
		if(!outDir.exists()){
			System.out.print("Creating destination folder ["+ outputDirectoryName +"]... ");
			outDir.mkdirs();
			System.out.println("done");
		}

		// One pool per directory call, sized to the processor count. Its threads are daemons, so the
		// pool of a directory whose subdirectory failed does not keep the program running.
		ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), r -> { Thread th = new Thread(r); th.setDaemon(true); return th; });
		int resizeCount = 0;
		double _quality;
		// Only ".png", ".jpg" and ".bmp" in lowercase pass the tests below, which relies on
		// renameToLowercase having run first.
		for(String filename : dir.list()){
			if(filename.equals(".") || filename.equals("..")) continue;

			File thisFile = new File(inputDirectoryName + File.separator + filename);

			// directories are not input files
			if(thisFile.isDirectory()){
				if(recursive)
					BatchResize(inputDirectoryName + File.separator + filename, outputDirectoryName + File.separator + filename, true, scale, quality, JPGsizeCrossover);

			} else if(!(filename.endsWith(".png") || filename.endsWith(".jpg") || filename.endsWith(".bmp"))){
				// unsupported formats are skipped
				if(!thisFile.isDirectory()) // we are kinda out of luck if it's a dir
					System.err.println("Skipping "+ filename +" as it's extension is not recognized. Supported extensions: png | jpg | bmp");

			} else {

				// _quality is recomputed for each file, so a PNG's 1 does not carry over to the
				// next JPG.
				if(filename.endsWith(".png"))
					_quality = 1; // PNG is always written at full quality
				else
					_quality = quality; // use default setting

				// Positional arguments that ResizeTask.run parses back: input path, output path,
				// scale, quality, and JPG crossover in bytes.
				ResizeTask task = new ResizeTask(
					new String[]{
						(inputDirectoryName + File.separator + filename),
						(outputDirectoryName + File.separator + filename),
						String.valueOf(scale),
						String.valueOf(_quality),
						String.valueOf(JPGsizeCrossover)
					},
					false
				);

				// start the async thread to run the resize; a failed task leaves its exception in
				// threadException
				executor.execute(() -> { try { task.run(); } catch(RuntimeException e){ threadException = e; } });
				resizeCount++;
			}
		}

		// Wait for thread pool to be empty
		executor.shutdown();
		while(!executor.isTerminated()){
			try { Thread.sleep(50); }
			catch (InterruptedException e) { e.printStackTrace(); }
		}

		if(threadException != null)
			throw new RuntimeException(threadException);

		System.out.println("Done resizing "+resizeCount+" images from "+inputDirectoryName +" using "+ Runtime.getRuntime().availableProcessors() +" threads.");
	}
}
