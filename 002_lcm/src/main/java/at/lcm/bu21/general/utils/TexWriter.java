/*
 * Builds LaTeX source text in memory and writes it to a target file, with helpers that insert
 * figures, included TeX files and tables relative to that file's directory. Text is appended to
 * one shared buffer, either raw or with LaTeX special characters escaped. Figure and table methods
 * resolve paths against the target's parent directory, convert EMF and EPS images through
 * ImageConvert, and emit a missing-figure marker when a file cannot be used. write saves the
 * buffer, compile runs a TeX build on the saved file, and readBody or trim keep only the part
 * between the document markers.
 */
package at.lcm.bu21.general.utils;

import at.lcm.x2c.utils.EolWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import javax.swing.JOptionPane;

public class TexWriter {

	/**
	 * Platform line separator, appended after each line that readBody and readContent read.
	 */
	static final String	NEW_LINE	= System.getProperty("line.separator");

	/**
	 * The LaTeX text built so far; every add method appends here and toString returns it.
	 */
	protected StringBuffer content;

	/**
	 * Target of write and compile; its parent directory is the base against which the add methods
	 * resolve relative paths.
	 */
	protected File file;

	/**
	 * Without arguments it prints usage; otherwise each argument is extracted in turn.
	 */
	public static void main(String[] args) {
		if (args.length == 0) {
			System.out.println("USAGE:");
			System.out.println("\tGeneral.jar < file>");
			System.out.println();
		} else {
			for (String str : args) {
				extractBody(str);
			}
		}
	}

	protected static void extractBody(String file) {
		String errMsg = null;
		int index = file.toLowerCase().indexOf(".source.");
		if (file.toLowerCase().endsWith(".tex") && index != -1) {
			File source = new File(file);
			// Removing the seven characters of ".source" keeps the following dot, so
			// "a.source.de.tex" with index 1 becomes "a" + ".de.tex" = "a.de.tex".
			File target = new File(file.substring(0, index) + file.substring(index + 7, file.length()));
			if (source.exists()) {
				TexWriter tex = new TexWriter(target);
				try {
					tex.readBody(source);
					tex.write();
				} catch (IOException e) {
					errMsg = "Error occur on file: '" + file + "'\n" + e.getMessage();
				}
			} else {
				errMsg = "File: '" + file + "' doesn't exist";
			}
		} else {
			errMsg = "File: '" + file + "' doesn't match the pattern 'xxx.source.xx.tex'";
		}
		// Problems are shown in a Swing warning dialog instead of being thrown, so main goes on
		// with the next argument.
		if (errMsg != null) {
			JOptionPane.showMessageDialog(null, errMsg, "Extract tex body", JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Leaves file null, so the directory getters and write cannot be used until setFile is called.
	 */
	protected TexWriter() {
		file = null;
		content = new StringBuffer();
	}

	public TexWriter(String file) {
		this(new File(file));
	}

	public TexWriter(File file) {
		setFile(file);
		content = new StringBuffer();
	}

	public File getFile() {
		return file;
	}

	protected void setFile(File file) {
		this.file = file;
	}

	public String getDirectory() {
		return file.getParent();
	}

	public File getDirectoryFile() {
		return file.getParentFile();
	}

	public void add(String str) {
		content.append(str);
	}

	public void replace(String target, String replacement) {
		// Only the replacement is escaped; target just names the placeholder.
		replaceString(target, replaceSpecialSigns(replacement));
	}

	protected void replaceString(String target, String replacement) {
		int index = content.length();
		// replaces every "\MOREPLACE{target}" placeholder, searching backwards
		while ((index = content.lastIndexOf("\\MOREPLACE{" + target + "}", index)) != -1) {
			// The placeholder "\MOREPLACE{" + target + "}" is 12 characters longer than target,
			// e.g. 13 for target "x". Searching backwards keeps the positions of earlier matches
			// valid after each replacement changes the length.
			content.replace(index, index + target.length() + 12, replacement);
		}
	}

	public void addString(String str) {
		content.append(replaceSpecialSigns(str));
	}

	public String replaceSpecialSigns(String str) {
		// escapes characters with special meaning in LaTeX and adds hyphenation points
		if (str == null) str = "[]";
		// Null has already become "[]". Quotes become two apostrophes. The backslash step runs
		// before the others so that the backslashes they insert are not escaped again; slash, dot
		// and underscore also get a "\-" break point, e.g. "a_b.c" becomes "a\_\-b.\-c".
		str = str.replace("\"", "''");
		str = str.replace("\\", "\\textbackslash\\-");
		str = str.replace("#", "\\#");
		str = str.replace("%", "\\%");
		str = str.replace("^", "\\^");
		str = str.replace("/", "/\\-");
		str = str.replace(".", ".\\-");
		str = str.replace("_", "\\_\\-");
		str = str.replace("€", "\\euro{}");
		str = str.replace("&", "\\&");
		return str;
	}

	/**
	 * Prepares a path-like name: spaces become underscores and backslashes become slashes, with no
	 * LaTeX escaping.
	 */
	public void addName(String str) {
		str = str.replace(" ", "_");
		str = str.replace("\\", "/");
		content.append(str);
	}

	public boolean addGraphic(String file, String description) {
		return addGraphic(file, description, (String) null);
	}

	public boolean addGraphic(String file, String description, double width) {
		// A width of 5.0 gives the option "width=5.0cm".
		return addGraphic(file, description, "width=" + width + "cm");
	}

	public boolean addGraphic(String file, String description, String property) {
		return addGraphic(new File(file), description, property);
	}

	public boolean addGraphic(File file, String description, String property) {
		boolean status = true;
		if (file != null) {
			// A relative file is resolved against the output directory; the file is then made
			// relative to it for the LaTeX source.
			File relFile = FileUtils.getRelativePath(getDirectoryFile(), file.isAbsolute() ? file : new File(getDirectoryFile(), file.getPath()));
			// The existence check runs against the output directory, so the relative path must
			// resolve from there.
			if (new File(getDirectoryFile(), relFile.getPath()).exists()) {
				String str = includeGraphic(relFile, property);
				// A null snippet means an unsupported file type; the file is then only linked,
				// with the description as link text.
				if (str != null) {
					add("\\begin{figure}[H]");
					add("\\centering");
					add(str);
					add("\\caption{");
					addString(description);
					add(".}");
					add("\\end{figure} ");
				} else {
					add("\\href{");
					add(relFile.getPath().replace(File.separatorChar, '/'));
					add("}{");
					addString(description);
					add("}\\newline");
				}

			} else {
				status = false;
			}
		} else {
			status = false;
		}
		// Reached for a null or missing file; the marker shows the description and the path with
		// forward slashes.
		if (!status) {
			add("\\missingfigure{");
			addString(description + (file != null ? " : " + file.getPath().replace("\\", "/") : ""));
			add("} ");
		}
		return status;
	}

	/**
	 * Returns the LaTeX command for one figure given relative to the output directory, or null for
	 * an unsupported extension.
	 */
	protected String includeGraphic(File file, String property) {
		String ext = "";
		StringBuffer buffer = new StringBuffer();
		
		// extract extension
		String name = file.getName();
		int index = name.lastIndexOf('.');
		if (index >= 0) {
			ext = name.substring(index);
		}
		String strfile = file.getPath();
		// path without extension
		strfile = strfile.substring(0, strfile.length() - ext.length());
		
		// The conversions chain: an EMF converted to EPS goes on to PDF, so "img/plot.emf" ends as
		// "\includegraphics{img/plot}" when both converters succeed. If a conversion fails, the
		// old extension stays and the method returns null.
		if (ext.compareToIgnoreCase(".emf") == 0)
			if (ImageConvert.emf2eps(new File(getDirectoryFile(), strfile + ext)) != null) {
				ext = ".eps";
			}
		if (ext.compareToIgnoreCase(".eps") == 0 || ext.compareToIgnoreCase(".ps") == 0) {
			if (ImageConvert.eps2pdf(new File(getDirectoryFile(), strfile + ext)) != null) {
				ext = ".pdf";
			}
		}
		strfile = strfile.replace(File.separatorChar, '/');
		
		if (ext.compareToIgnoreCase(".pdf") == 0 || ext.compareToIgnoreCase(".png") == 0
				|| ext.compareToIgnoreCase(".jpg") == 0) {
			buffer.append("\\includegraphics");
			if (property != null) {
				buffer.append("[" + property + "]");
			}
			buffer.append("{");
			// The path is written without its extension.
			buffer.append(strfile);
			buffer.append("}");
		} else if (ext.compareToIgnoreCase(".avi") == 0) {
			buffer.append("\\includemovie[");
			if (property == null) {
				buffer.append("poster,text=(Movie),mouse,repeat");
			} else {
				buffer.append(property);
			}
			buffer.append("]{.8\\linewidth}{.5\\linewidth}{");
			// Movies keep their extension and get the \InputPath prefix, which addTex and addTable
			// point at an included file's directory.
			buffer.append("\\InputPath/" + strfile + ext);
			buffer.append("}");
		}
		
		if (buffer.length() > 0) {
			return buffer.toString();
		} else {
			return null;
		}
	}

	public boolean addTex(String file) {
		return addTex(new File(file));
	}

	/**
	 * Accepts only an existing .tex file and inputs it without the extension; otherwise it writes
	 * a missing-figure marker and returns false.
	 */
	public boolean addTex(File file) {
		boolean status = true;
		if (file != null) {
			File relFile = FileUtils.getRelativePath(getDirectoryFile(), file.isAbsolute() ? file : new File(getDirectoryFile(), file.getPath()));
			if (new File(getDirectoryFile(), relFile.getPath()).exists()) {
				String str = relFile.getPath();
				if (str.toLowerCase().endsWith(".tex")) {
					str = str.substring(0, str.length() - 4);
					str = str.replace(File.separatorChar, '/');
					String path = relFile.getParent();
					if (path != null) {
						path = path.replace(File.separatorChar, '/');
						// Pointing \graphicspath and \InputPath at the included file's directory
						// lets figures inside it resolve from there; both are reset to "." after
						// the input.
						add("\\graphicspath{{" + path + "/}} ");
						add("\\renewcommand{\\InputPath}{" + path + "/} ");
					}
					add("\\input{" + str + "} ");
					if (path != null) {
						add("\\graphicspath{{.}} ");
						add("\\renewcommand{\\InputPath}{.} ");
					}
				} else {
					status = false;
				}
			} else {
				status = false;
			}
		} else {
			status = false;
		}
		if (!status) {
			add("\\missingfigure{");
			addString(file != null ? file.getPath().replace("\\", "/") : "");
			add("} ");
		}
		return status;
	}

	public boolean addTable(String file, String caption, String label) {
		return addTable(new File(file), caption, label);
	}

	/**
	 * Splices a .tex table file into the buffer, putting the caption and label before each
	 * \end{table} and \end{longtable}. Caption and label are added without escaping.
	 */
	public boolean addTable(File file, String caption, String label) {
		boolean status = true;
		String str = null;
		if (file != null) {
			File relFile = FileUtils.getRelativePath(getDirectoryFile(), file.isAbsolute() ? file : new File(getDirectoryFile(), file.getPath()));
			File absFile = new File(getDirectoryFile(), relFile.getPath());
			if (absFile.exists()) {
				if (file.getName().toLowerCase().endsWith(".tex")) {

					// A TexWriter with an empty name serves here only as a text buffer.
					TexWriter tex = new TexWriter("");
					try {
						tex.readContent(absFile);
						str = tex.toString();
					} catch (IOException e) {
						status = false;
					}

					if (str != null) {
						tex = new TexWriter("");
						int index;

						while ((index = str.indexOf("\\end{table}")) != -1) {
							tex.add(str.substring(0, index));
							if (caption != null) tex.add("\\caption{" + caption + "}");
							if (label != null) tex.add("\\label{" + label + "}");
							tex.add("\\");
							// The added "\" takes the place of the marker's own backslash, which
							// substring(index + 1) drops, so the next search cannot find the same
							// marker again; "x\end{table}" becomes
							// "x\caption{C}\label{L}\end{table}".
							str = str.substring(index + 1);
						}
						tex.add(str);
						str = tex.toString();

						tex = new TexWriter("");
						while ((index = str.indexOf("\\end{longtable}")) != -1) {
							tex.add(str.substring(0, index));
							if (caption != null) tex.add("\\caption{" + caption + "}");
							if (label != null) tex.add("\\label{" + label + "}");
							tex.add("\\");
							str = str.substring(index + 1);
						}
						tex.add(str);
						str = tex.toString();

						String path = relFile.getParent();
						if (path != null) {
							path = path.replace(File.separatorChar, '/');
							add("\\graphicspath{{" + path + "/}} ");
							add("\\renewcommand{\\InputPath}{" + path + "/} ");
						}
						add(str);
						if (path != null) {
							add("\\graphicspath{{.}} ");
							add("\\renewcommand{\\InputPath}{.} ");
						}
					}
				} else {
					status = false;
				}
			} else {
				status = false;
			}
		} else {
			status = false;
		}
		if (!status) {
			add("\\missingfigure{");
			addString(file != null ? file.getPath().replace("\\", "/") : "");
			add("} ");
		}
		return status;
	}

	public int length() {
		return content.length();
	}

	/**
	 * Appends the other writer's raw buffer; nothing is escaped or resolved again.
	 */
	public void addWriter(TexWriter report) {
		content.append(report.content);
	}

	public void write() throws IOException {
		// Parent directories are created first so that a new output path can be written.
		file.getAbsoluteFile().getParentFile().mkdirs();
		Writer fw = new EolWriter(new BufferedWriter(new FileWriter(file)));
		fw.write(toString());
		fw.close();
	}

	/**
	 * Runs the build through the Windows command shell on the target's file name, in its
	 * directory, and waits; an interruption just ends the wait.
	 */
	public void compile() throws IOException {
		ProcessBuilder pb = new ProcessBuilder("cmd", "/c", "start", "/wait", "cmd", "/c", "texify", "-p", "-b",
				"-c", "--run-viewer", file.getName());
		pb.directory(getDirectoryFile());
		Process p = pb.start();
		try {
			p.waitFor();
		} catch (InterruptedException e) {

		}
	}

	public void readBody(String file) throws IOException {
		readBody(new File(file));
	}

	public void readBody(File file) throws IOException {
		if (file.exists()) {
			StringBuffer buffer = new StringBuffer();
			BufferedReader fr = new BufferedReader(new FileReader(file));
			String line;
			while ((line = fr.readLine()) != null) {
				buffer.append(line);
				buffer.append(NEW_LINE);
			}
			fr.close();
			int start = buffer.indexOf("\\begin{document}");
			int end = buffer.lastIndexOf("\\end{document}");
			// "\begin{document}" has 16 characters, so the body starts right after it; end - 1
			// also drops the last character before \end{document}. If either marker is missing,
			// the whole file is kept.
			if (start == -1 || end == -1)
				content.append(buffer);
			else
				content.append(buffer.subSequence(start + 16, end - 1));
		}
	}

	public void readContent(String file) throws IOException {
		readContent(new File(file));
	}

	/**
	 * Appends every line of an existing file, ending each with NEW_LINE; a missing file adds
	 * nothing.
	 */
	public void readContent(File file) throws IOException {
		if (file.exists()) {
			BufferedReader fr = new BufferedReader(new FileReader(file));
			String line;
			while ((line = fr.readLine()) != null) {
				content.append(line);
				content.append(NEW_LINE);
			}
			fr.close();
		}
	}

	public static void trim(String file) {
		trim(new File(file));
	}

	/**
	 * Replaces a file with its own body; I/O errors are ignored.
	 */
	public static void trim(File file) {
		TexWriter tex = new TexWriter(file);
		try {
			tex.readBody(file);
			tex.write();
		} catch (IOException e) {
		}
	}

	public String toString() {
		return content.toString();
	}
}
