/*
 * Rearranges an activity's side panels and split view to suit the current screen orientation.
 * changeView gives the left and right LinearLayouts new weights, then either maximizes the split
 * view's primary content and hides the handle image, or, when expanding in portrait, hands off to
 * changeSlideUpView. That method waits half a second off the UI thread, then resizes the split
 * view and shows the handle. changeSlideUpView reads the splitView field that changeView fills, so
 * changeView must run first.
 */
package at.jst.fireyak.helper.ViewActions;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import at.jst.fireyak.R;

import com.arasthel.asyncjob.AsyncJob;

public class ViewChanger {

    /**
     * Filled by each changeView call and read again later by the delayed job in changeSlideUpView.
     */
    SplitView splitView = null;
    ImageView imageView = null;
    int HIDDEN = 1;
    int COLLAPSED = 2;
    int EXPANDED = 3;
    /**
     * Primary content size recorded just before the portrait slide-up resize.
     */
    int mSizePrimaryContent = 0;
    Activity activity;
    LinearLayout bottom;
    LinearLayout left;
    LinearLayout right;
    /**
     * Rebuilt on every changeView call and never reused between calls.
     */
    LinearLayout.LayoutParams parmsbottom;
    LinearLayout.LayoutParams parmsleft;
    LinearLayout.LayoutParams parmsright;

    /**
     * The left and right layouts may be null, since every use is null-checked. The bottom layout
     * is only stored.
     */
    public ViewChanger(Activity activity, LinearLayout bottom, LinearLayout left, LinearLayout right) {
        this.activity = activity;
        this.bottom = bottom;
        this.left = left;
        this.right = right;
    }

    public void changeView(boolean sliderToExpand, boolean animate) {

        // Looked up on every call, so the current content view is used.
        splitView = (SplitView) activity.findViewById(R.id.split_view);
        imageView = (ImageView) activity.findViewById(R.id.handle);

        if (sliderToExpand) {

                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                    // With zero width, space is split by weight. Left gets 1.5 of the 4.5 total
                    // units, one third of the width these two share.
                    parmsleft = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.5f);
                    if(left != null) {
                        left.setLayoutParams(parmsleft);
                        left.setVisibility(View.VISIBLE);
                    }
                    parmsright = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3f);
                    if(right != null) {
                        right.setLayoutParams(parmsright);
                    }

                    // In landscape expand, the split view is pinned to its primary pane and the
                    // handle is removed, so no drag is offered.
                    splitView.maximizePrimaryContent();
                    imageView.setVisibility(View.GONE);
                }

                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

                    // A weight of 0 with width 0 collapses the left panel. INVISIBLE keeps it in
                    // the layout at zero size.
                    parmsleft = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0f);
                    if(left != null) {
                        left.setVisibility(View.INVISIBLE);
                        left.setLayoutParams(parmsleft);
                    }

                    parmsright = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3f);
                    if(right != null) {
                        right.setLayoutParams(parmsright);
                    }

                    // Read before the delayed resize in changeSlideUpView changes it.
                    mSizePrimaryContent = splitView.getPrimaryContentSize();
                    changeSlideUpView();
                }
        } else {
            // Collapsing gives the same result in both orientations: left hidden, primary content
            // maximized, handle gone.
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                parmsleft = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0f);
                if(left != null) {
                    left.setVisibility(View.INVISIBLE);
                    left.setLayoutParams(parmsleft);
                }

                parmsright = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3f);
                if(right != null) {
                    right.setLayoutParams(parmsright);
                }

                splitView.maximizePrimaryContent();
                imageView.setVisibility(View.GONE);


            }

            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                parmsleft = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0f);
                if(left != null) {
                    left.setVisibility(View.INVISIBLE);
                    left.setLayoutParams(parmsleft);
                }

                parmsright = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3f);
                if(right != null) {
                    right.setLayoutParams(parmsright);
                }

                splitView.maximizePrimaryContent();
                imageView.setVisibility(View.GONE);
            }
        }

        if (animate) {
            int orientation = activity.getResources().getConfiguration().orientation;
        }
    }

    public void changeSlideUpView() {
        // The sleep runs on a background thread so the UI is not blocked. The resize is then
        // posted to the main thread, where views may be changed.
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                // Wait briefly before resizing the split view on the UI thread
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {

                        // Height is in pixels. For example, a display 1920 tall gives a primary
                        // size of 960.
                        Display display = activity.getWindowManager().getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);
                        @SuppressWarnings("deprecation")
                        int height = size.y;


                        // The split is halved only when a pane is maximized, otherwise the current
                        // split is kept. The handle is shown in both cases.
                        if (splitView.isPrimaryContentMaximized() || splitView.isSecondaryContentMaximized()) {
                            SplitView splitview = (SplitView) activity.findViewById(R.id.split_view);
                            splitview.setPrimaryContentSize(height / 2);
                        }
                        ((ImageView) activity.findViewById(R.id.handle)).setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }


    /**
     * True only for portrait. Landscape and undefined orientations return false.
     */
    public boolean portrait() {
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            return true;
        else
            return false;
    }
}
