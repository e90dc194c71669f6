package at.lcm.x2c.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Template code writer. The derived classes need to implement the actual writing
 * of the code parts (as well as defining begin and end of the code parts).
 */
public abstract class TemplateCodeWriter {
	private static final String BEGIN_IDENTIFIER = "CODEGEN-BEGIN:";
	
	private static final String END_IDENTIFIER = "CODEGEN-END:";
	
	private final File outputFile;
	
	private InputStream inSource;
	
	private final String beginComment;
	
	private final String endComment;
	
	/**
	 * Constructor.
	 * 
	 * @param outputFile file to write the code to
	 * @param inSource source stream containing the template code
	 * @param beginComment comment at the beginning of a line
	 * @param endComment comment at the end of a line
	 */
	public TemplateCodeWriter(File outputFile, InputStream inSource, String beginComment, String endComment){
		this.outputFile = outputFile;
		this.inSource = inSource;
		this.beginComment = beginComment;
		this.endComment = endComment;
	}
	
	/**
	 * Write code segments to file. Reads the input file and replaces all code segments
	 * with generated segments. All text in the copy location that is out of scope
	 * is lost.
	 */
	public void write() throws IOException {
		//open InputStream
		BufferedReader reader = new BufferedReader(new InputStreamReader(this.inSource));
		String curLine;
		//open output file
		writer = new BufferedWriter(new FileWriter(this.outputFile));
		//read first line
		curLine = reader.readLine();
		// Template lines between a begin and an end marker are dropped. Both marker lines are kept
		// and the generated segment goes between them.
		boolean inSection = false;
		while(curLine != null){
			if(inSection) {
				//check if end of code segment has been reached
				if(curLine.contains(this.beginComment + " " + TemplateCodeWriter.END_IDENTIFIER)){
					writer.write(curLine);
					writer.newLine();
					inSection = false;
				}
			} else {
				if(curLine.contains(TemplateCodeWriter.BEGIN_IDENTIFIER)){
					//begin of a code segment has been reached
					inSection = true;
					writer.write(curLine);
					writer.newLine();
					//get name of segment
					String segName = curLine.split(":")[1].replace(this.endComment, "").trim();
					writeSegment(segName);
					// Ends the generated text with a line break so the end marker starts on its
					// own line.
					writer.newLine();
				} else {
					//write non-segment line
					writer.write(curLine);
					writer.newLine();
				}
			}
			curLine = reader.readLine();
		}
		//close streams
		reader.close();
		// Closing flushes the buffered writer. Until then the output file may be incomplete.
		writer.close();
	}
	
	/**
	 * Write segment. Distributes the task of writing a handled
	 * segment to the sub classes.
	 * 
	 * @param identifier segment identifier
	 */
	protected abstract void writeSegment(String identifier) throws IOException;

	/**
	 * Writer object that can be used in the implementations of
	 * writeSegment
	 */
	protected BufferedWriter writer; 
}
