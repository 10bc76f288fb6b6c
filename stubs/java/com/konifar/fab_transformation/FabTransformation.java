// Stands in for the FabTransformation library (com.konifar:fab-transformation), which is not served here.
package com.konifar.fab_transformation;

import android.view.View;

public class FabTransformation {

    private final View fab;

    private FabTransformation(View fab) {
        this.fab = fab;
    }

    public static FabTransformation with(View fab) {
        return new FabTransformation(fab);
    }

    /**
     * Swaps the visibilities at once; the library animates the fab turning into the target.
     */
    public void transformTo(View target) {
        fab.setVisibility(View.INVISIBLE);
        target.setVisibility(View.VISIBLE);
    }

    public void transformFrom(View target) {
        target.setVisibility(View.INVISIBLE);
        fab.setVisibility(View.VISIBLE);
    }
}
