package at.lcm.x2c.gui.scope.fftview;

import at.lcm.x2c.gui.scope.common.ScriptExport;
import at.lcm.x2c.gui.scope.common.ViewChannels;
import at.lcm.x2c.gui.scope.fftview.dsp.SpectrumScale;
import at.lcm.x2c.scope.Scope;
import at.lcm.x2c.utils.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

/**
 * Script snippet export of the FFT viewer's drawn spectra: per channel
 * one array with the frequency axis and one with the displayed
 * (axis-scaled) y values. {@link #toScript} builds the text,
 * {@link #write} puts it into a file.
 */
public final class FftExport {

    private FftExport() {
    }

    /**
     * Write the snippet file {@code basename.suffix} (the language's file
     * suffix) into {@code dir}.
     *
     * @throws IllegalArgumentException if {@code varName} is not a C-like
     *                                  identifier
     * @throws IOException              if the file cannot be written
     */
    public static void write(Scope.ExportLanguage language, File dir, String basename, String varName,
        FftTraceData drawn, double[][] shown, SpectrumScale scale,
        String status) throws IOException {
        if (!Utils.isCSymbolName(varName))
            throw new IllegalArgumentException("Invalid script variable name '" + varName + "'");

        // Try-with-resources closes the writer even when writing fails; the IOException then
        // reaches the caller.
        try (FileWriter writer = new FileWriter(new File(dir, basename + "." + language.getFileSuffix()))) {
            writer.write(toScript(language, varName, drawn, shown, scale, status));
        }
    }

    /**
     * The snippet text. The leading comment block carries the status
     * line and, per channel, the source description and axis labels.
     */
    public static String toScript(Scope.ExportLanguage language, String varName,
        FftTraceData drawn, double[][] shown, SpectrumScale scale,
        String status) {
        String lineEnd = System.getProperty("line.separator");
        StringBuilder script = new StringBuilder();
        String xName = "f";
        String yName = "y";

        script.append(language.getCommentPrefix()).append(" FFT: ").append(status).append(lineEnd);
        // First pass writes only the comment header, so all channel descriptions come before any
        // array data in the snippet.
        for (FftTraceData.Trace trace : drawn.getTraces()) {
            if (shown[trace.index] == null) // no shown spectrum: not exported
                continue;
            script.append(language.getCommentPrefix()).append(' ').append(trace.channelName)
                .append(": ")
                .append(ViewChannels.channelText(trace.channelName, trace.label, trace.unit))
                .append("; ")
                .append(xName)
                .append(": ")
                .append(FftLabels.xAxisLabel(drawn.isTimeKnown()))
                .append(", ")
                .append(yName)
                .append(": ")
                .append(FftLabels.yAxisLabel(scale, trace.unit))
                .append(lineEnd);
        }
        for (FftTraceData.Trace trace : drawn.getTraces()) {
            double[] values = shown[trace.index];
            if (values == null) // no shown spectrum: no snippet arrays
                continue;
            // Exports only the bins present in both arrays, so each f/y pair has the same length
            // even when the two differ.
            int bins = Math.min(values.length, trace.frequencies.length);
            // The variable names combine varName, the channel name and the axis name, e.g.
            // "spec_ch1_f". Only varName is checked as an identifier.
            String prefix = varName + "_" + trace.channelName + "_";

            ScriptExport.appendArray(script, language, prefix + xName,
                Arrays.copyOf(trace.frequencies, bins));
            ScriptExport.appendArray(script, language, prefix + yName,
                Arrays.copyOf(values, bins));
        }
        return script.toString();
    }
}
