package at.lcm.x2c.gui.scope.xyview;

import at.lcm.x2c.gui.scope.common.ScriptExport;
import at.lcm.x2c.gui.scope.common.ViewChannels;
import at.lcm.x2c.scope.Scope;
import at.lcm.x2c.utils.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes an X-Y view page as a script: one comment line per trace naming its X
 * and Y channels, then one {@code t}, {@code x} and {@code y} array per trace.
 */
public final class XyExport {

    private XyExport() {
        //everything is static
    }

    /**
     * Writes the page as {@code <scriptName>.<suffix>} into the given directory.
     *
     * @throws IllegalArgumentException if the variable name is not a valid C symbol
     */
    public static void write(Scope.ExportLanguage language, File directory, String scriptName,
                             String varName, XyTraceData data) throws IOException {
        // The name is checked first because it becomes the prefix of every array name in the
        // script, and nothing is written when it is invalid.
        if(!Utils.isCSymbolName(varName)) {
            throw new IllegalArgumentException("Invalid script variable name '" + varName + "'");
        }
        // FileWriter uses the platform's default charset, and an existing file of the same name is
        // overwritten.
        try(FileWriter writer = new FileWriter(new File(directory, scriptName + "." + language.getFileSuffix()))) {
            writer.write(toScript(language, varName, data));
        }
    }

    public static String toScript(Scope.ExportLanguage language, String varName, XyTraceData data) {
        // The platform line separator is used for the comment lines.
        String lineEnd = System.getProperty("line.separator");
        StringBuilder script = new StringBuilder();

        // All comments come before the first array, so the channel list stays together at the top
        // of the file.
        for(XyTraceData.Trace trace : data.getTraces()) {
            //one comment per trace naming the X and Y channels
            script.append(language.getCommentPrefix()).append(' ').append(XyLabels.traceName(trace.index))
                  .append(": X = ").append(ViewChannels.channelText(trace.xName, trace.xLabel, trace.xUnit))
                  .append(", Y = ").append(ViewChannels.channelText(trace.yName, trace.yLabel, trace.yUnit))
                  .append(lineEnd);
        }

        for(XyTraceData.Trace trace : data.getTraces()) {
            // For example variable "v" and a trace named "A" give the arrays v_A_t, v_A_x and
            // v_A_y.
            String prefix = varName + "_" + XyLabels.traceName(trace.index) + "_";
            ScriptExport.appendArray(script, language, prefix + "t", trace.t);
            ScriptExport.appendArray(script, language, prefix + "x", trace.x);
            ScriptExport.appendArray(script, language, prefix + "y", trace.y);
        }

        return script.toString();
    }
}
