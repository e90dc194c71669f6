/*
 * Converts a project in an older layout to the current one in place. convert() backs up the
 * project directory, then moves M2CCode to X2CCode and renames block references in its models,
 * moves old library subfolders into the directories LibraryUtils reports, rewrites imports in
 * library Java files, and renames function calls in X2CCode scripts. The steps share only
 * projectDirectory, but their order matters: the script step reads the X2CCode directory the model
 * step creates, and the Java step scans the conversion directory the structure step fills. Every
 * rewritten file is first copied to a numbered backup, deleted, then rebuilt line by line from
 * that backup.
 */
package at.lcm.x2c.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Project converter. Contains functions to support previous file structures.
 */
public class ProjectConverter {
	
	/**
	 * Appended to a library name to find the one model file per library that is relocated.
	 */
	private static final String SUFFIX_MDL = ".mdl";
	
	private static final String SUFFIX_MSCRIPT = ".m";
	
	/**
	 * Root from which every path in this class is derived, including the library root and the
	 * M2CCode and X2CCode directories.
	 */
	private File projectDirectory;
	
	/**
	 * Constructor.
	 * 
	 * @param projectDirectory project to convert
	 */
	public ProjectConverter(File projectDirectory) {
		this.projectDirectory = projectDirectory;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param projectDirectory project to convert
	 */
	public ProjectConverter(String projectDirectory) {
		this(new File(projectDirectory));
	}
	
	/**
	 * Run all update functions.
	 */
	public void convert() throws Exception{
		// The backup is made before any step changes the project.
		createBackupFile(this.projectDirectory);
		updateSimulinkModels();
		updateDirectoryStructure();
		// Must run after updateDirectoryStructure, because it only scans the conversion Java
		// directory that step copies the old Java folders into.
		updateJavaConversionFiles();
		updateMatlabScripts();
	}
	
	/**
	 * Looks for all Java conversion files and updates libraries.
	 */
	private void updateJavaConversionFiles() throws Exception{
		File libRoot = LibraryUtils.getLibraryRootDirectory(this.projectDirectory);
		// Without a library root there is nothing to rewrite, so the step returns instead of
		// failing.
		if(!libRoot.isDirectory()){
			System.out.println("Project specific library not found - skip Java conversion function update");
			return;
		}
		String[] libNames = LibraryUtils.getLibraryNames(libRoot);
		for(String libName : libNames){
			File curLibPath = LibraryUtils.getConversionJavaDirectory(libName, libRoot.toString());
			// Passing null makes getJavaFiles start a fresh list for each library.
			ArrayList<File> allJavaFiles = getJavaFiles(curLibPath, null);
			for(File javaFile : allJavaFiles){
				//create backup of file
				File src = createBackupFile(javaFile);
				//recreate java file, update imports
				if(javaFile.delete()){
					// The backup is the read side; the FileWriter creates the deleted original
					// anew, so the file ends up with the rewritten lines only.
					BufferedReader reader = new BufferedReader(new FileReader(src));
					BufferedWriter writer = new BufferedWriter(new FileWriter(javaFile));
					String curLine = reader.readLine();
					while(curLine != null){
						// Only lines containing "import" change, e.g. "import block.*;" becomes
						// "import at.lcm.x2c.core.structure.*;" and "import at.lcm.bu21.m2c.x.Y;"
						// becomes "import at.lcm.x2c.x.Y;".
						if (curLine.contains("import")){
							curLine = curLine.replace("block.*", "at.lcm.x2c.core.structure.*");
							curLine = curLine.replace("at.lcm.bu21.m2c", "at.lcm.x2c");
						}
						writer.write(curLine);
						writer.newLine();
						curLine = reader.readLine();
					}
					reader.close();
					writer.close();
				} else {
					// The exception stops the whole conversion; the backup made for this file
					// stays in place.
					throw new IOException("Source file can't be deleted (maybe in use)");
				}
			}
		}
	}
	
	/**
	 * Checks if old directory structure exists within libraries and updates it if necessary.
	 */
	private void updateDirectoryStructure() throws Exception{
		File libRoot = LibraryUtils.getLibraryRootDirectory(this.projectDirectory);
		if(!libRoot.isDirectory()){
			System.out.println("No project specific library found, skipping directory structure update");
			return;
		}
		// Only library directories that still hold an old-style subfolder are moved here.
		String[] libNames = getOldLibraryNames();
		for(String libName : libNames){
			// createLibrary is called with the library name and project path before any old
			// subfolder is copied into the directories LibraryUtils reports.
			LibraryUtils.createLibrary(libName, this.projectDirectory.toString());
			
			//update Java conversion directory
			File oldJavaDir = new File(new File(libRoot, libName), "Java");
			File newJavaDir = LibraryUtils.getConversionJavaDirectory(libName, libRoot.toString());
			if(oldJavaDir.isDirectory()){
				// Copy followed by delete moves the old Java folder into the new conversion
				// directory.
				at.lcm.bu21.general.utils.FileUtils.copy(oldJavaDir, newJavaDir, true);
				at.lcm.bu21.general.utils.FileUtils.delete(oldJavaDir);
			} else {
				System.out.println("No Java conversion directory found, skipping");
			}
			
			//update DSP structure
			File oldCtrlDir = new File(new File(libRoot, libName), "DSP");
			// The inc, src and lib children of the old DSP folder are each moved on their own, and
			// a missing one is only reported.
			File oldCtrlIncDir = new File(oldCtrlDir, "inc");
			File oldCtrlSrcDir = new File(oldCtrlDir, "src");
			File oldCtrlLibDir = new File(oldCtrlDir, "lib");
			
			if(oldCtrlIncDir.isDirectory()){
				File newCtrlIncDir = LibraryUtils.getControllerHeaderDirectory(libName, libRoot.toString());
				at.lcm.bu21.general.utils.FileUtils.copy(oldCtrlIncDir, newCtrlIncDir, true);
				at.lcm.bu21.general.utils.FileUtils.delete(oldCtrlIncDir);
			} else {
				System.out.println("No C-header directory found, skipping");
			}
			if(oldCtrlSrcDir.isDirectory()){
				File newCtrlSrcDir = LibraryUtils.getControllerSourceDirectory(libName, libRoot.toString());
				at.lcm.bu21.general.utils.FileUtils.copy(oldCtrlSrcDir, newCtrlSrcDir, true);
				at.lcm.bu21.general.utils.FileUtils.delete(oldCtrlSrcDir);
			} else {
				System.out.println("No C-source directory found, skipping");
			}
			if(oldCtrlLibDir.isDirectory()){
				File newCtrlLibDir = LibraryUtils.getControllerLibraryDirectory(libName, libRoot.toString());
				at.lcm.bu21.general.utils.FileUtils.copy(oldCtrlLibDir, newCtrlLibDir, true);
				at.lcm.bu21.general.utils.FileUtils.delete(oldCtrlLibDir);
			} else {
				System.out.println("No C-library directory found, skipping");
			}
			// The DSP folder is deleted after its three known children have been handled.
			if(oldCtrlDir.isDirectory()){
				at.lcm.bu21.general.utils.FileUtils.delete(oldCtrlDir);
			}
			
			//relocate .mdl file (possible that more than one .mdl file exists - we only convert 
			//the one in the library root directory - the one named as the library)
			File oldMdl = new File(new File(libRoot, libName), libName + ProjectConverter.SUFFIX_MDL);
			// Only the model named after the library is moved, e.g. for library Foo the file
			// Foo/Foo.mdl goes to Foo.mdl in the Matlab directory of Foo.
			if(oldMdl.isFile()){
				File newMdl = new File(LibraryUtils.getMatlabDirectory(libName, libRoot.toString()), libName + ProjectConverter.SUFFIX_MDL);
				at.lcm.bu21.general.utils.FileUtils.copy(oldMdl, newMdl, true);
				at.lcm.bu21.general.utils.FileUtils.delete(oldMdl);
			}
		}
	}
	
	/**
	 * Returns the names of library-root subdirectories that contain at least one child directory
	 * named exactly DSP, XML, Matlab or Java.
	 */
	private String[] getOldLibraryNames(){
		File libRoot = LibraryUtils.getLibraryRootDirectory(this.projectDirectory);
		File[] possibleLibDirs = libRoot.listFiles(new FileFilter(){
			@Override
			public boolean accept(File file) {
				return file.isDirectory();
			}
		});
		//check if we find a old library structure in any possible library
		ArrayList<String> libDirs = new ArrayList<String>();
		for(File possibleLibDir : possibleLibDirs){
			File[] tmp = possibleLibDir.listFiles(new FileFilter(){
				@Override
				public boolean accept(File file) {
					return (file.isDirectory())&&
						   (
							(file.getName().equals("DSP")) ||			//look for old library subdirectories - no matter what the library is
							(file.getName().equals("XML")) ||
							(file.getName().equals("Matlab")) ||
							(file.getName().equals("Java"))
						   );
				}
			});
			// One matching child is enough to mark the whole directory as an old library.
			if(tmp.length > 0){
				libDirs.add(possibleLibDir.getName());
			}
		}
		return libDirs.toArray(new String[libDirs.size()]);
	}
	
	/**
	 * Picks the first free suffix: if x.mdl.bkp0 exists but x.mdl.bkp1 does not, the copy goes to
	 * x.mdl.bkp1, so earlier backups are never overwritten.
	 */
	private File createBackupFile(File src) throws IOException{
		File backupFile;
		int i=0;
		do {
			backupFile = new File(src.toString().concat(".bkp"+i));
			i = i + 1;
		} while(backupFile.exists());
		at.lcm.bu21.general.utils.FileUtils.copy(src, backupFile);
		return backupFile;
	}
	
	private void updateSimulinkModels() throws IOException{
		// The old code directory is expected directly under the project root.
		File oldMdlDirectory = new File(this.projectDirectory, "M2CCode");
		if(!oldMdlDirectory.isDirectory()) {
			System.out.println("Simulink model update: M2CCode not found, skipping Simulink model update");
			return;
		}
		//copy M2CCode directory to X2CCode
		File newMdlDirectory = new File(this.projectDirectory, "X2CCode");
		// Copy then delete moves M2CCode to X2CCode.
		at.lcm.bu21.general.utils.FileUtils.copy(oldMdlDirectory, newMdlDirectory, true);
		at.lcm.bu21.general.utils.FileUtils.delete(oldMdlDirectory);
		
		// Only top-level files are matched; backups end in ".bkpN", so they are not picked up
		// again.
		File[] mdlFiles = newMdlDirectory.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".mdl");
			}
		});
		
		for(File mdlFile : mdlFiles){
			//create backup of file
			File src = createBackupFile(mdlFile);
			//recreate .mdl file, update block names
			if(mdlFile.delete()){
				BufferedReader reader = new BufferedReader(new FileReader(src));
				BufferedWriter writer = new BufferedWriter(new FileWriter(mdlFile));
				String curLine = reader.readLine();
				while(curLine != null){
					// The replacements run in order, so "M2CMotorLib/SinGen" first becomes
					// "MotorControl/SinGen" and then "General/SinGen", and "M2CGeneral/M2C
					// Control" becomes "General/M2C Control" and then "General/Analyze".
					if (curLine.contains("SourceBlock")){
						curLine = curLine.replace("M2CGeneral", "General");
						curLine = curLine.replace("M2CControl", "Control");
						curLine = curLine.replace("M2CMath", "Math");
						curLine = curLine.replace("M2CMotorLib", "MotorControl");
						curLine = curLine.replace("M2CBearinglessMotorLib", "BearinglessMotorControl");
						curLine = curLine.replace("MotorControl/SinGen", "General/SinGen");
						curLine = curLine.replace("MotorControl/Sin3Gen", "General/Sin3Gen");
						curLine = curLine.replace("General/M2C Control", "General/Analyze");
					} else if(curLine.contains("BlockName")){
						curLine = curLine.replace("INPORT", "Inport");
						curLine = curLine.replace("OUTPORT", "Outport");
					}
					writer.write(curLine);
					writer.newLine();
					curLine = reader.readLine();
				}
				reader.close();
				writer.close();
			} else {
				throw new IOException("Source file can't be deleted (maybe in use)");
			}
		}
	}
	
	/**
	 * Walks the tree depth first and adds every ".java" file to one shared list, which each
	 * recursive call fills and the outermost call returns.
	 */
	private ArrayList<File> getJavaFiles(File directory, ArrayList<File> javaFiles){
		if(javaFiles == null) javaFiles = new ArrayList<File>();
		//get all java conversion files in this directory
		File[] curJavaFiles = directory.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File path, String name) {
				return name.endsWith(".java");
			}
		});
		for(File curJavaFile : curJavaFiles){
			javaFiles.add(curJavaFile);
		}
		//repeat for all sub directories
		File[] directories = directory.listFiles(new FileFilter(){
			@Override
			public boolean accept(File file) {
				// Hidden directories and their contents are left out of the walk.
				return file.isDirectory() & !file.isHidden();
			}
		});
		for(File curDir : directories){
			getJavaFiles(curDir, javaFiles);
		}
		//return all java files
		return javaFiles;
	}
	
	/**
	 * Looks for all MATLAB scripts and updates old function names.
	 */
	private void updateMatlabScripts() throws IOException{
		// Depends on updateSimulinkModels having run first, since that step moves M2CCode to
		// X2CCode.
		File codegenDirectory = new File(this.projectDirectory, "X2CCode");
		if(!codegenDirectory.isDirectory()){
			System.out.println("Matlab script update: X2CCode not found, skipping related updates");
			return;
		}
		// Only top-level ".m" files match; backups named ".m.bkpN" do not.
		File[] matlabScripts = codegenDirectory.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".m");
			}
		});
		for(File curMatlabScript : matlabScripts){
			// Each script is backed up and rewritten on its own, so a failure leaves earlier
			// scripts already converted.
			updateMatlabScript(curMatlabScript);
		}
	}
	
	private void updateMatlabScript(File matlabScript) throws IOException{
		//create backup of file
		File src = createBackupFile(matlabScript);
		//recreate script, update function names
		if(matlabScript.delete()){
			BufferedReader reader = new BufferedReader(new FileReader(src));
			BufferedWriter writer = new BufferedWriter(new FileWriter(matlabScript));
			String curLine = reader.readLine();
			while(curLine != null){
				// The (?i) flag makes each pattern case-insensitive, e.g. "GETM2CMODEL(x)" becomes
				// "getX2CModel(x)"; the replacement always uses the new casing.
				curLine = curLine.replaceAll("(?i)getM2CProtocol", "getX2CProtocol");
				curLine = curLine.replaceAll("(?i)getM2CModel", "getX2CModel");
				curLine = curLine.replaceAll("(?i)M2CScope", "X2CScope"); //convert script calls
				curLine = curLine.replaceAll("(?i)getM2CControlBlock", "getAnalyzeBlock");
				curLine = curLine.replaceAll("(?i)getm2aparam", "getX2CParameter");
				curLine = curLine.replaceAll("(?i)setm2aparam", "setX2CParameter");
				curLine = curLine.replaceAll("(?i)ism2aparam", "isX2CParameter");
				curLine = curLine.replaceAll("(?i)getNextM2CBlocks", "getNextX2CBlocks");
				curLine = curLine.replaceAll("(?i)getPrevM2CBlocks", "getPrevX2CBlocks");
				curLine = curLine.replaceAll("(?i)convertM2CSimulinkModel", "convertX2CSimulinkModel");
				writer.write(curLine);
				writer.newLine();
				curLine = reader.readLine();
			}
			reader.close();
			writer.close();
		} else {
			throw new IOException("Source file can't be deleted (maybe in use)");
		}
	}
}
