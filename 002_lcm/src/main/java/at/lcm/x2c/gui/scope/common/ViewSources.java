package at.lcm.x2c.gui.scope.common;

import java.util.List;

/**
 * Source view resolution shared by the scope views.
 */
public final class ViewSources {

    private ViewSources() {
    }

    /**
     * The source view to use: the requested source when it is a valid time view other than the
     * view itself, or -1 otherwise.
     *
     * @param requestedSource the stored source index
     * @param viewIndex       this view's own index
     * @param viewsAreTime    per view: whether it is a time view
     */
    public static int resolve(int requestedSource, int viewIndex, List<Boolean> viewsAreTime) {
        // A view never uses itself as source, and only time views qualify; null list entries would
        // fail on unboxing.
        if ((requestedSource >= 0) && (requestedSource < viewsAreTime.size())
                && (requestedSource != viewIndex) && viewsAreTime.get(requestedSource)) {
            return requestedSource;
        }
        return -1;
    }

}
