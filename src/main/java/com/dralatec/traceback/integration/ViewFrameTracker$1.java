package com.dralatec.traceback.integration;

import android.view.View;

import com.dralatec.traceback.SafeRunnable;

import java.util.ArrayList;

/**
 * Registers one listener and starts frame tracking when it is the first.
 */
final class ViewFrameTracker$1 extends SafeRunnable {
    private ViewFrameTracker tracker;
    private ViewFrameTracker.ViewListener listener;
    
    ViewFrameTracker$1(ViewFrameTracker tracker, ViewFrameTracker.ViewListener listener) {
        super();
        this.tracker = tracker;
        this.listener = listener;
    }
    
    @Override
    public final void safeRun() {
                // Known views are replayed before the listener is added, so the new listener gets
                // one onViewAdded for each view already tracked.
                for (View view : (ArrayList<View>) tracker.views) {
                    listener.onViewAdded(view);
                }
            
                tracker.listeners.add(listener);
            
                /*
                    Only subscribe for frame changes if the first listener has asked to be notified.
                    If more than one listener has asked to be notified, then the code is already subscribed.
                 */
                if (tracker.listeners.size() == 1) {
                    // The copy serves only as scratch space, since ViewFrameTracker$2 refills it
                    // from tracker.views every frame.
                    ArrayList local_views = new ArrayList(tracker.views); //Copy of the current views
                    ActivityTracker.addFrameListener(new ViewFrameTracker$2(tracker, local_views));
                }
    }
    
}
