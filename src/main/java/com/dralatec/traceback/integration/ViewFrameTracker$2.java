package com.dralatec.traceback.integration;

import android.view.View;

import com.dralatec.traceback.FrameListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Diffs each frame's views against tracker.views, reporting additions first and then removals.
 */
final class ViewFrameTracker$2 implements FrameListener {
    private ViewFrameTracker tracker;
    private ArrayList snapshot;
    
    ViewFrameTracker$2(ViewFrameTracker tracker, ArrayList snapshot) {
        this.tracker = tracker;
        this.snapshot = snapshot;
    }
    
    /*
        Compares the current views against the views saved last time.
     */
    @Override
    public final void onFrameChanged() {
            // When lookup fails this list is empty, so every known view is reported removed on
            // that frame.
            List currentViews = ViewFrameTracker.findViews();
            int i;
        
            /*
                Create a clone of the list of views we last saved.
                This will allow compare current views against the last views.
             */
            snapshot.clear();
            for (i = 0; i < tracker.views.size(); i++) {
                snapshot.add(tracker.views.get(i));
            }
        
            /*
                Notify any listeners about changes from last time -- either dropped or added views.
                After this, save the current views for the next frame.
             */
            for (i = 0; i < currentViews.size(); i++) {
                View currentView = (View) currentViews.get(i);
                // Views still present are removed from the snapshot, leaving only the views that
                // disappeared.
                snapshot.remove(currentView);
                // Matching uses equals with linear searches, so each frame costs time quadratic in
                // the number of views.
                if (!tracker.views.contains(currentView)) {
                    tracker.views.add(currentView);
                    Iterator iterator1 = tracker.listeners.iterator();
                    while (iterator1.hasNext()) {
                        ((ViewFrameTracker.ViewListener) iterator1.next()).onViewAdded(currentView);
                    }
                }
            }
        
            // Example: with known {A, B} and found {B, C}, C is reported added, then A is reported
            // removed, and known becomes {B, C}.
            for (i = 0; i < snapshot.size(); i++) {
                View droppedView = (View) snapshot.get(i);
                tracker.views.remove(droppedView);
                Iterator iterator2 = tracker.listeners.iterator();
                while (iterator2.hasNext()) {
                    ((ViewFrameTracker.ViewListener) iterator2.next()).onViewRemoved(droppedView);
                }
            }
    }
    
}
