package at.lcm.x2c.gui.scope;

import at.lcm.x2c.gui.scope.common.PlotType;

import java.io.File;
import java.io.IOException;

/**
 * The plot pane of a scope view (time, XY, FFT or power).
 */
public interface ViewPlot {

	void dispose();

	void setPlotType(PlotType type);

	void setLineWidth(int width);

	boolean isFrozen();

	void setFrozen(boolean frozen);

	void setAfterglow(boolean afterglow);

	void setAfterglowCount(int count);

	int getAfterglowCount();

	void setMarkerMode(boolean markerMode);

	boolean isMarkerMode();

	void setCursorReadoutsInPane(boolean inPane);

	/**
	 * Declares IOException so a failed image write reaches the caller.
	 */
	void saveChartImage(File file, String format) throws IOException;

}
