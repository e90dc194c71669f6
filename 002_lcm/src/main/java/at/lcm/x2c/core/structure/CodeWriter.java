/*
 * Builds a generated source file line by line: text is gathered in a pending line buffer, padded
 * with spaces to absolute columns between a start and an end position, and written to the file
 * when a line is completed. A text state selects the framing: in comment state lines get the
 * comment begin and end markers, and in box state they also get a box symbol at both edges, while
 * drawLine, beginBox and endBox write full-width ruler lines. Before the file is truncated, an
 * existing file is copied to a backup, and writeUserCodeSection later recovers hand-written
 * content from it between USERCODE-BEGIN and USERCODE-END markers. The header helpers combine
 * these calls into license, generated and Doxygen-style headers.
 */
package at.lcm.x2c.core.structure;

import at.lcm.x2c.utils.EolWriter;
import at.lcm.x2c.utils.FileUtils;
import at.lcm.x2c.utils.StringUtils;
import at.lcm.x2c.utils.Version;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Date;

public class CodeWriter {

    public static enum StringAlignment { left, right, center }
    
    public static enum ProgrammingLanguage {
    	C,
    	JAVA,
    	XML,
    	PYTHON,
    	JAVASCRIPT
    }

    /**
     * Framing added when a line is completed: NORMAL adds nothing, COMMENT adds the comment
     * markers, and BOX adds the markers plus the box symbol.
     */
    private static enum TextState {NORMAL, BOX, COMMENT}

    private static final String EOL = System.getProperty("line.separator");

    /**
     * Upper bound for the end column, which the constructor enforces; it is also the initial
     * capacity of the line buffer.
     */
    private static final int MAX_BUFFER_LENGTH = 1024;

    /**
     * Column where the text of each new line begins; new lines are indented with spaces up to it.
     */
    private int lineStartPos;
    /**
     * Column at which wrapped text breaks and at which comment end markers and box edges are
     * aligned.
     */
    private int lineEndPos;
    private Writer writer;
    private File newFile;
    /**
     * Backup of the file as it was before truncation; it is null when no backup was made, and then
     * user code sections always receive their placeholder.
     */
    private File oldFile;
    private String commentBeginStr;
    private String commentEndStr;
    /**
     * Pending line that has not been written yet; every column position is measured as its length.
     */
    private StringBuilder actLineStr;
    private char boxSymb;
    private TextState textState;
    
    /**
     * When true, text placed at a column the line has already passed is separated from the
     * existing text by one blank.
     */
    private boolean addPreSegmentBlank;
    
    /**
     * When true, comment markers sit directly around the text at its column, instead of at the
     * line start and at the end column.
     */
    private boolean standardComments;

    private static final String SVN_LAST_CHANGED_REV_KEYWORD = "$LastChangedRevision$";

    public CodeWriter(String fileName, int lineStartPos, int lineEndPos, String commentBegin, String commentEnd) throws IOException {
        this(new File(fileName), lineStartPos, lineEndPos, commentBegin, commentEnd);
    }

    public CodeWriter(File file, int lineStartPos, int lineEndPos, String commentBegin, String commentEnd) throws IOException {
        this(file, lineStartPos, lineEndPos, commentBegin, commentEnd, true);
    }

    public CodeWriter(File file, int lineStartPos, int lineEndPos, String commentBegin, String commentEnd, boolean doBackup) throws IOException {
        if (lineEndPos > MAX_BUFFER_LENGTH) {
            throw new IllegalArgumentException("Line end position exceeds buffer size");
        }
        actLineStr = new StringBuilder(MAX_BUFFER_LENGTH);

        this.newFile = file;

        this.lineStartPos = lineStartPos;
        this.lineEndPos = lineEndPos;
        this.commentBeginStr = commentBegin;
        this.commentEndStr = commentEnd;
        boxSymb = '*';

        textState = TextState.NORMAL;

        // The backup must be copied before the FileWriter below opens the file, because opening it
        // truncates the existing content.
        if (doBackup && newFile.exists()) {

            oldFile = new File(file.getAbsolutePath() + ".bkp");
            FileUtils.copy(newFile, oldFile, true);
        }
        writer = new EolWriter(new BufferedWriter(new FileWriter(file)));
        
        addPreSegmentBlank = true;
        standardComments = false;
    }
    
    /**
     * Sets whether a blank space should be inserted before each post segment
     * (segment that exceeds the end position).
     */
    public void setPreSegmentBlank(boolean enable)
    {
    	addPreSegmentBlank = enable;
    }
    
    /**
     * Sets whether comments are written with a leading and trailing blank. 
     */
    public void setStandardComments(boolean enable)
    {
        standardComments = enable;
    }

    /**
     * Wraps only at single blanks.
     */
    public void appendWrap(String text) throws IOException {
        appendWrap(text, " ");
    }

    /**
     * This method adds the given text and wraps the text when it exceeds the
     * end position.
     * Use this when your text to add is composed of single segments, defined by
     * the separator (e.g. a sentence)
     *
     * @param wrapChar separator string
     */
    public void appendWrap(String text, String wrapChar) throws IOException {
        if (actLineStr.length() < lineStartPos) {
            //a whole line begins here, indent up to the start position
            writeSpace(lineStartPos - actLineStr.length());
        }
        // Example: with start 4, end 20 and an empty line, "alpha beta gamma delta" is indented to
        // column 4, then "alpha " and "beta " fit (length 15), but "gamma" would reach 21, so "
        // alpha beta " is flushed, a new line is indented to 4 and it ends pending as "    gamma
        // delta".
        if ((actLineStr.length() + text.length()) > lineEndPos) {
            // String.split treats the separator as a regular expression, and each part is appended
            // again followed by the separator.
            String[] parts = text.split(wrapChar);
            for (String curPart : parts) {
                // Flushes before any part whose text plus separator would pass the end column; a
                // part longer than a whole line is still appended in one piece.
                if ((actLineStr.length() + curPart.length() + wrapChar.length()) > lineEndPos) {
                    actLineStr.append(EOL);
                    writer.write(actLineStr.toString());
                    clearActLineString();
                    writeSpace(lineStartPos);
                }
                actLineStr.append(curPart + wrapChar);
            }
            //delete last blank
            if (actLineStr.length() > 0) {
                // Drops one trailing character, the separator added after the last part.
                actLineStr.deleteCharAt(actLineStr.length() - 1);
            }
        } else {
            //string fits into line -> simply append
            actLineStr.append(text);
        }
    }

    /**
     * This method flushes the stream from the buffer, writes the content until
     * now and closes the stream.
     *
     * @throws java.io.IOException
     */
    public void writeAndClose() throws IOException {
        if (!actLineStr.toString().isEmpty()) //write rest (line without EOL)
        {
            writer.write(actLineStr.toString());
        }
        close();
    }

    /**
     * Closes without writing the pending buffer, so text not yet completed by a line-ending call
     * is lost.
     */
    public void close() throws IOException {
        writer.close();
    }

    public void setPositions(int lineStartPosition, int lineEndPosition) {
        this.lineStartPos = lineStartPosition;
        this.lineEndPos = lineEndPosition;
    }

    public void setLineStartPosition(int lineStartPosition) {
        this.lineStartPos = lineStartPosition;
    }
    
    public int getLineStartPosition() {
        return this.lineStartPos;
    }

    public void setLineEndPosition(int lineEndPosition) {
        this.lineEndPos = lineEndPosition;
    }

    /**
     * Switches to box state before drawing, so the opening ruler already carries the box symbol at
     * both edges and later lines stay framed until endBox.
     */
    public void beginBox(char symbol) throws IOException {
        this.textState = TextState.BOX;
        boxSymb = symbol;
        drawLine(symbol);
    }

    public void endBox() throws IOException {
        // The closing ruler is drawn while still in box state, so it matches the opening one.
        drawLine(boxSymb);
        textState = TextState.NORMAL;
    }

    public void drawLine(char symbol) throws IOException {
        int NoOfSymb = lineEndPos - commentEndStr.length();
        // Spaces are appended after whatever is already pending, so the ruler lines up only when
        // it starts on an empty line.
        writeSpace(lineStartPos);
        actLineStr.append(commentBeginStr);

        if (textState.equals(TextState.BOX)) {
            actLineStr.append(boxSymb);
            NoOfSymb -= 2;
        }

        for (int i = lineStartPos + commentBeginStr.length(); i < NoOfSymb; i++) {
            actLineStr.append(symbol);
        }

        if (textState.equals(TextState.BOX)) {
            actLineStr.append(boxSymb);
        }

        actLineStr.append(commentEndStr + EOL);
        // The ruler is written at once, unlike text lines, which wait for a line-ending call.
        writer.write(actLineStr.toString());
        clearActLineString();
    }

    /**
     * Appends the given code at the current end of the line.
     *
     * @param code
     */
    public void write(String code) {
        // Using the current length as the column makes the text follow the existing content
        // directly, with one blank when addPreSegmentBlank is set; on an empty line it starts at
        // lineStartPos.
        write(code, actLineStr.length());
    }

    public void write(String code, int startPos) {
        int ActLinePos;
        ActLinePos = actLineStr.length();

        // First text on a line: indent to lineStartPos, open the framing, then pad to startPos;
        // negative padding adds nothing, so a startPos left of the indentation has no effect.
        if (ActLinePos == 0) {
            ActLinePos = lineStartPos;
            writeSpace(ActLinePos);
            if (textState.equals(TextState.BOX)) {
                actLineStr.append(commentBeginStr + boxSymb + " ");
            }
            else if (!standardComments && textState.equals(TextState.COMMENT)) {
                actLineStr.append(commentBeginStr + " ");
            }
            ActLinePos = actLineStr.length();
            writeSpace(startPos - ActLinePos);
            if (standardComments && textState.equals(TextState.COMMENT)) {
                actLineStr.append(commentBeginStr + " ");
            }
        } else if (textState.equals(TextState.COMMENT) && actLineStr.indexOf(commentBeginStr) < 0) {
            //write the comment begin if it is not yet present in the line
            if (ActLinePos >= startPos) {
                if (addPreSegmentBlank) {
                    writeSpace(1);
                }    
            } else {
                writeSpace(startPos - ActLinePos);
            }
            actLineStr.append(commentBeginStr + " ");
        } else if (ActLinePos >= startPos) {
            if (addPreSegmentBlank) {
                writeSpace(1);
            } 
        } else {
            writeSpace(startPos - ActLinePos);
        }

        actLineStr.append(code);
    }

    /**
     * Writes a string and completes the line with spaces (and the stores it to
     * the file).
     *
     * @param code - the string to complete with spaces.
     * @throws IOException
     */
    public void writeLine(String code, StringAlignment align) throws IOException {
        // Any pending text is discarded, so an aligned line always starts from an empty buffer.
        if (this.actLineStr.length() != 0) {
            clearActLineString();
        }
        if (align.equals(StringAlignment.left)) {
            writeLine(code, 0);
        } else if (align.equals(StringAlignment.right)) {
            int Pos;
            Pos = lineEndPos - code.length();
            if (this.textState.equals(TextState.COMMENT)) {
                Pos -= this.commentEndStr.length() + 1;
            } else if (this.textState.equals(TextState.BOX)) {
                Pos -= this.commentEndStr.length() + 2;
            }
            if (Pos < 0) {
                Pos = 0;
            }
            writeLine(code, Pos);
        } else // center
        {
            // Centres the text within the start-to-end span: start 0, end 80 and "Title" give 40 -
            // 2 = 38, so the text begins at column 38.
            int Pos = (lineEndPos - lineStartPos) / 2 - code.length() / 2;
            if (Pos < 0) {
                Pos = 0;
            }
            writeLine(code, Pos + lineStartPos);
        }
    }

    public void writeLine(String code) throws IOException {
        writeLine(code, actLineStr.length());
    }

    /**
     * Writes a string and completes the line with spaces (and the stores it to
     * the file).
     *
     * @param code - the string to complette with spaces.
     * @throws IOException
     */
    public void writeLine(String code, int startPos) throws IOException {
        write(code, startPos);

        // Columns left before the end marker; in box state one more is kept for the closing box
        // symbol, so framed lines end exactly at lineEndPos unless the text has already passed it.
        int SpaceToEndComment = lineEndPos - actLineStr.length() - commentEndStr.length();
        if (textState.equals(TextState.BOX)) {
            writeSpace(SpaceToEndComment - 1);
            actLineStr.append(boxSymb);
            actLineStr.append(commentEndStr);
        } else if (textState.equals(TextState.COMMENT)) {
            // Standard comments close one blank after the text instead of aligning the end marker
            // to the end column.
            if (standardComments) {
                writeSpace(1);
            }
            else {
                writeSpace(SpaceToEndComment);    
            }
            actLineStr.append(commentEndStr);
        }

        // NORMAL lines get no closing framing; the line is written with its separator and the
        // buffer is reset.
        writer.write(actLineStr.toString() + EOL);
        clearActLineString();
    }

    public void writeNewLine() throws IOException
    {
    	// Pending text is discarded before the blank line is written.
    	clearActLineString();
    	//In  box or comment mode, we have to insert comment chars.
        if (textState.equals(TextState.BOX) || textState.equals(TextState.COMMENT))
        {
            // Writes a line that holds only the framing, such as the comment begin, padding and
            // end marker.
            writeLine("", 0);
        }
        else //no comment/box -> write only EOL.
        {
            writer.append(EOL);
        }
    }
    
    public void writeComment(String comment, int startPos) {
        // Afterwards the state is set to NORMAL, not to the value it had before the call.
        this.textState = TextState.COMMENT;
        // Line breaks are normalised to LF and then turned into blanks, so the comment stays on
        // the current line; that line is left pending for a later call to complete.
        comment = StringUtils.toLf(comment).replace(String.valueOf('\n'), " ");
        write(comment, startPos);
        this.textState = TextState.NORMAL;
    }

    /**
     * Writes the given comment as one or more lines.
     *
     * @param comment comment text, optionally consisting of multiple lines
     * @param startPos column
     * @throws IOException
     */
    public void writeCommentLine(String comment, int startPos) throws IOException {
        // Each source line becomes its own framed line and is written at once.
        String[] lines = StringUtils.splitLines(comment);
        for (String line : lines) {
            this.textState = TextState.COMMENT;
            writeLine(line, startPos);
            this.textState = TextState.NORMAL;
        }
    }

    public void writeCommentLine(String comment, StringAlignment align) throws IOException {
        String[] lines = StringUtils.splitLines(comment);
        for (String line : lines) {
            this.textState = TextState.COMMENT;
            writeLine(line, align);
            this.textState = TextState.NORMAL;
        }
    }

    private void writeSpace(int Length) {
        for (int i = 0; i < Length; i++) {
            actLineStr.append(" ");
        }
    }

    private void clearActLineString() {
        actLineStr.delete(0, actLineStr.length());
    }

    public void writeUserCodeSection(String name, String placeholder) throws IOException {
        writeUserCodeSection(name, placeholder, (String)null);
    }
    
    public void writeUserCodeSection(String name, String placeholder, int indent) throws IOException {
        writeUserCodeSection(name, placeholder, (String)null, indent);
    }

    /**
     * 
     * @param name
     * @param placeholder
     * @param replaceName optional alternative section name; if the old file contains a section
     *                      with this name instead, its content (up to that section's end tag)
     *                      is taken over into the section with the given name
     * @throws IOException
     */
    public void writeUserCodeSection(String name, String placeholder, String replaceName) throws IOException {
        writeUserCodeSection(name, placeholder, replaceName, 0);
    }
    
    public void writeUserCodeSection(String name, String placeholder, String replaceName, int indent) throws IOException {
        StringBuilder userContent = new StringBuilder();
        
        boolean found = false;

        String delimStart = getUserCodeSectionDelimiter(name, true);
        String delimEnd = getUserCodeSectionDelimiter(name, false);
        
        String delimStartReplace = getUserCodeSectionDelimiter(replaceName, true);
        String delimEndReplace = getUserCodeSectionDelimiter(replaceName, false);
        
        // End marker to look for; it is switched to the replacement's end marker when the section
        // is found under replaceName.
        String curDelimEnd = delimEnd;

        // Only the backup is scanned; the first matching section is taken, and its lines are
        // joined with separators but no trailing one, so the recovered text keeps its original
        // indentation.
        if (oldFile != null) {
            BufferedReader reader = new BufferedReader(new FileReader(oldFile));
            String curLine = reader.readLine();

            while (curLine != null) {
                if (found) {
                    if (curLine.contains(curDelimEnd)) {
                        //End delimiter reached
                        found = false;
                        break;
                    }
                    else
                    {
                        if (userContent.length() > 0) {
                            userContent.append(EOL); //Append eol postfix to retain original indention
                        }
    
                        userContent.append(curLine);
                    }
                } else {
                    // Markers are matched as substrings, so the comment framing around them in the
                    // old file does not matter.
                    if (curLine.contains(delimStart)) {
                        found = true;
                    }
                    else if (delimStartReplace != null && curLine.contains(delimStartReplace))
                    {
                        //Section found under the replace name -> use its end tag
                        curDelimEnd = delimEndReplace;
                        found = true;
                    }
                }
    
                curLine = reader.readLine();
            }

            reader.close();
        }
        
        // The markers are written as comment lines in the current comment syntax, so a later run
        // with a backup of this file finds them again.
        writeCommentLine(delimStart, indent);
        String tmp;
        // An empty recovered section falls back to the placeholder; if both are empty, nothing is
        // written between the markers.
        if (userContent.toString().isEmpty()) {
            tmp = placeholder;
        } else {
            tmp = userContent.toString();
        }
        if (tmp.length() > 0) {
            // Recovered text is written as one string with its embedded separators, in NORMAL
            // state, so it gets no framing.
            writeLine(tmp, 0);
        }
        writeCommentLine(delimEnd, indent);
    }

    /**
     * Write a block of comment lines in a box.
     *
     * @param title1 first title line
     * @param title2 second title line
     * @param title3 third title line
     */
    @Deprecated
    public void writeHeader(
    		String title1, String title2,String title3, String author, String dateCreated, String description
    		) throws IOException
    	{
        beginBox('*');
        writeLine(title1, StringAlignment.center);
        writeNewLine();
        writeLine(title2, StringAlignment.center);
        writeLine(title3, StringAlignment.center);

        this.drawLine('*');
        this.write("File name:", 4);
        this.writeLine(newFile.getName(), 18);
        this.write("Author:", 4);
        this.writeLine(author, 18);
        this.write("Date created:", 4);
        this.writeLine(dateCreated, 18); 

        this.drawLine('-');
        this.writeLine(SVN_LAST_CHANGED_REV_KEYWORD, 4);
        this.drawLine('-');
        // The description is kept in a user code section, so edits made in the generated file
        // carry over when it is regenerated with a backup.
        writeUserCodeSection("Description", "/* Description: */");

        this.endBox();
    }
    
    /**
     * Writes a header with a block license.
     */
    public void writeHeader(BlockLicense license, ProgrammingLanguage language) throws IOException
    {
    	// License text is appended straight to the writer, bypassing the line buffer, so it
    	// reaches the file ahead of any text still pending there; XML gets no description section.
    	switch(language) {
    		case C:
		    	this.writer.append(license.getHeaderFull_C());
		        writeUserCodeSection("Description", "/* Description: */");
    			break;
    		case JAVA:
    		case JAVASCRIPT:
    			this.writer.append(license.getHeaderFull_Java());
    			writeUserCodeSection("Description", "/* Description: */");
    			break;
    		case XML:
    			this.writer.append(license.getHeaderFull_XML());
    			break;
    		case PYTHON:
    			this.writer.append(license.getHeaderFull_Python(false));		
    			this.writeUserCodeSection("Description", "# Description:");
    			break;
    		default:
    			throw new IllegalStateException("Invalid programming language");
    	}
    }
    
    public void writeGeneratedHeader() throws IOException {
    	this.writeGeneratedHeader(null);
    }
    
    public void writeGeneratedHeader(Model model) throws IOException {
    	this.writeGeneratedHeader(model, true);
    }
    
    public void writeGeneratedHeader(Model model, boolean writeDate) throws IOException {
    	this.writeCommentLine("This file is part of X2C. web: x2c.lcm.at", 0);
    	this.writeNewLine();
        // The model line is written only when a model is given; the no-argument overload passes
        // null.
        if (model != null) {
        	this.writeCommentLine("Model: " + model.getName(), 0);
        }
        if(writeDate) {
        	this.writeCommentLine(this.getDateLine(), 0);
        }
        this.writeNewLine();
        
        this.writeCommentLine(this.getVersionLine(), 0);
        this.writeCommentLine(this.getVersionTypeLine(), 0);
        this.writeNewLine();	
    }
    
    public void writeGeneratedDoxygenHeader(String briefDescritpion, String description, boolean writeVersionAndDate) throws IOException {
    	final int START_POS = 1;
    	this.writeLine("/**");
    	this.writeLine("* @file", START_POS);
    	if (briefDescritpion != null)  {
    		this.writeLine("* @brief " + briefDescritpion, START_POS);
    	}

    	if (description != null) {
    		this.writeLine("* ", START_POS);
    		this.writeLine("* " + description, START_POS);		
    	}
    	
    	if(writeVersionAndDate){
	    	this.writeLine("* ", START_POS);
        	this.writeLine("* " + this.getDateLine(), START_POS);
        	this.writeLine("* ", START_POS);
        	this.writeLine("* " + this.getVersionLine(), START_POS);
        	this.writeLine("* " + this.getVersionTypeLine(), START_POS);
    	}
        this.writeLine("*/", START_POS);
    }
    
    private String getVersionLine() {
    	final String prefix = "X2C-Version: ";
    	String tmp = Version.getVersion();
    	// A revision of zero or less marks a build without build information.
    	if ((Version.getRevision() > 0)) {
    		return prefix + tmp;
    	}
    	else {
    		return prefix + tmp + " (local, no build information)";
    	}
    }
    
    private String getVersionTypeLine() {
    	return "X2C-Edition: " + Version.EDITION;
    }
    
    private String getDateLine() {
    	return "Date:  " + Model.DATE_FORMAT.format(new Date());
    }
    
    private static String getUserCodeSectionDelimiter(String name, boolean isStart)
    {
        String delimiter;
    	// A null name yields a null marker, which the caller uses to skip the search for a
    	// replacement section.
    	if (name == null) {
    		delimiter = null;
    	} else if (isStart) {
    		delimiter = "USERCODE-BEGIN:" + name;
    	} else {
    		delimiter = "USERCODE-END:" + name;
    	}
        
        return delimiter;
    }
}
