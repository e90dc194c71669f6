/*
 * Converts figure files by starting external converter programs and reporting the file they
 * produce. EMF files go to EPS through a converter searched under the program-files folders, and
 * EPS or PS files go to PDF through the epstopdf command. Each conversion waits for its process
 * and returns the expected output file only if it then exists; otherwise it returns null.
 */
package at.lcm.bu21.general.utils;

import java.io.File;

public class ImageConvert {

	public static File emf2eps(File file) {
		File result = null;
		
		if(file != null) {
			if(file.getName().toLowerCase().endsWith(".emf")) {
				// The converter is searched under ProgramFiles first, and under ProgramFiles(x86)
				// only if nothing was found there.
				File converter = getEmf2Eps(new File(System.getenv("ProgramFiles")));
				if(converter == null) {
					converter = getEmf2Eps(new File(System.getenv("ProgramFiles(x86)")));
				}
				if(converter != null) {
					String name= file.getName();
					// Drops the four-character ".emf" suffix, so "plot.emf" gives "plot" and the
					// output "plot.eps" beside the input.
					name = name.substring(0,name.length() - 4); 
					result = new File(file.getParentFile(),name + ".eps");
					// Both file names are relative, so the process must run in the input's own
					// directory.
					ProcessBuilder cmd = new ProcessBuilder(converter.getPath(),file.getName(),result.getName());
					cmd.directory(file.getParentFile());
					try {
						Process process = cmd.start();
						process.waitFor();
						if(!result.exists()) {
							result = null;
						}
					} catch(Exception e) {
						result =null;
					}
				}
			}
		}
		return result;
	}
	
	public static File getEmf2Eps(File path) {
		File converter = null;
		
		if(path != null) {
			for(File f : path.listFiles()) {
				// When several matching directories hold bin/metafile2eps.exe, the last one listed
				// wins.
				if(f.isDirectory() && f.getName().toLowerCase().startsWith("lyx")) {
					File con = new File(new File(f,"bin"),"metafile2eps.exe");
					if(con.exists()) {
						converter = con;
					}
				}
			}
		}
		return converter;
	}
	
	
	public static File eps2pdf(File file) {
		File result = null;
		
		if(file != null) {
			if(file.getName().toLowerCase().endsWith(".eps")) {
				String name= file.getName();
				name = name.substring(0,name.length() - 4); 
				result = new File(file.getParentFile(),name + ".pdf");
			} else if(file.getName().toLowerCase().endsWith(".ps")) {
				String name= file.getName();
				// ".ps" is one character shorter than ".eps", so "fig.ps" gives "fig.pdf".
				name = name.substring(0,name.length() - 3); 
				result = new File(file.getParentFile(),name + ".pdf");
			}
			if(result != null) {
				ProcessBuilder cmd = new ProcessBuilder("epstopdf",file.getName());
				cmd.directory(file.getParentFile());
				try {
					Process process = cmd.start();
					process.waitFor();
					if(!result.exists()) {
						result = null;
					}
				} catch(Exception e) {
					result =null;
				}
			}
		}
		return result;
	}
}
