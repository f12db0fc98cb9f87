package com.dralatec.traceback.integration;

import android.os.Build;
import android.view.View;

import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 Tracks all of the app's views and invokes listeners when new views are added or removed.
 The tracker tracks new and removed views per frame and then updates the list it has.
 */
public class ViewFrameTracker {

    /**
     Class and instance, looked up by reflection, that hold the current views.
     */
    private static Class viewHolderClass;
    /**
     * Looked up once and reused; the lookup runs again only while either value is still null.
     */
    private static Object viewHolderInstance;

    /**
     The field of the holder that keeps the views, made accessible by reflection.
     */
    private static Field viewsField;
    
   private static ViewFrameTracker instance = null;

    /**
     * Created lazily under the class lock so that concurrent first calls share one instance.
     */
    public static ViewFrameTracker getInstance() {
        synchronized (ViewFrameTracker.class) {
            if (instance == null) {
                instance = new ViewFrameTracker();
            }
        }

        return instance;
    }
    
    private ViewFrameTracker() { }
    

     public interface ViewListener {
         public void onViewAdded(View view);
         public void onViewRemoved(View view);
     }
     
     /**
      * Views known as of the last frame, plus registered listeners; AddListenerTask and
      * ViewDiffListener change both directly, with no locking.
      */
     ArrayList views = new ArrayList();
     ArrayList listeners = new ArrayList();
     
     /**
      * Returns an empty list below API 14 or when any lookup fails; the failure is logged and
      * never thrown.
      */
     static List<View> findViews() {
         List<View> viewsList = new ArrayList<View>();
         try
         {
             // API 14 to 16 and API 17 and up use different class and method names for the holder.
             if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17)
             {
                 if (viewHolderClass == null || viewHolderInstance == null) {
                     viewHolderClass = Class.forName(decodeString(new int[]{308854892, -1621413977, -482656354,
                             -1351755372, 578183657, -1294016146, -503198015, -2117953790, 1594891816, 172369452,
                             -123977107, 1128034903, 955529158, -1559427421, 1634738478, 480743601}, 30).intern());
                     viewHolderInstance = viewHolderClass.getMethod(decodeString(new int[]{-95962619, -578608995,
                             -751518145, -2081074004, 1991246283, 1292937376}, 10).intern()).invoke(null);
                 }
                 viewsList = extractViews(viewHolderClass, viewHolderInstance);
             }
             else if (Build.VERSION.SDK_INT >= 17)
             {
                 if (viewHolderClass == null || viewHolderInstance == null) {
                     viewHolderClass = Class.forName(decodeString(new int[]{308854892, -1621413977, -482656354,
                             -1351755372, 578183657, -1294016146, -503198015, -2117953790, 1594891816, 172369452,
                             -123977107, 1128034903, 666637886, 1234422951, -1380812255, -218639515}, 32).intern());
                     viewHolderInstance = viewHolderClass.getMethod(decodeString(new int[]{-1681774310, 67472622,
                             -2058285066, -2076779486, -60725631, 867177195}, 11).intern()).invoke(null);
                 }
                 viewsList = extractViews(viewHolderClass, viewHolderInstance);
             }
         }
         catch(Throwable th)
         {
            LogUtils.LogDebug(decodeString(new int[]{1215384802, -1088565807, -1900623986, 1113231522, -1078257041,
                    -218730097, -1151446055, -1911437532, -1646491462, 1661544503}, 20).intern(),
                    decodeString(new int[]{1797745621, -532500798, 372078296, 1966572137, 444570924, 115170422,
                    -693112008, -797963730, 1240496273, 656706813, -1961042013, 1895080388, -1498967518, -997163665,
                    578183657, -1294016146, 604795762, 726482869}, 35).intern() + th.getLocalizedMessage());
         }

         return viewsList;
     }
     
     /**
      * A List field comes back as the holder's own list, not a copy. An array is wrapped in a
      * fixed-size list backed by it. Any other value, null included, yields an empty list.
      */
     private static List<View> extractViews(Class clazz, Object instance) throws Exception {
         List<View> viewsList = new ArrayList<View>();
         
         // The field is resolved from the first class passed in and then reused for every later
         // call.
         if (viewsField == null) {
             viewsField = clazz.getDeclaredField(decodeString(new int[]{455370097, -511309533, 225166874, -1928953184}, 6).intern());
             viewsField.setAccessible(true);
         }
         
         Object viewsObject = viewsField.get(instance);
         if (viewsObject instanceof List) {
             viewsList = (List<View>) viewsField.get(instance);
         }
         else if (viewsObject instanceof View[]) {
             viewsList = Arrays.asList((View[]) viewsField.get(instance));
         }

         return viewsList;
     }

        /**
         Key for decodeString; placeholder values.
         */
        private static int keyTable[] = new int[18];
        
        /**
         * Each int packs two chars, high half first, and ints are read in pairs, so data needs an
         * even length. Four ints give eight chars, and length then keeps the first length of them.
         */
        private static String decodeString(int data[], int length)
        {
          char chars[] = new char[4];
          char res[] = new char[data.length << 1];
          // Every call works on its own copy of the key, so changes encrypt makes to its key do
          // not carry into later calls.
          int[] key1 = keyTable.clone();
          for(int i = 0; i < data.length; i += 2)
          {
            chars[0] = (char)(data[i] >>> 16);
            chars[1] = (char)data[i];
            chars[2] = (char)(data[i + 1] >>> 16);
            chars[3] = (char)data[i + 1];
            BlockCipher.encrypt(chars,key1);
            res[i<<1] = chars[0];
            res[(i<<1) + 1] = chars[1];
            res[(i<<1) + 2] = chars[2];
            res[(i<<1) + 3] = chars[3];
          }

          return new String(res, 0, length);
        }

    /**
     * Registers one listener and starts frame tracking when it is the first.
     */
    static final class AddListenerTask extends SafeRunnable {
        private ViewFrameTracker tracker;
        private ViewFrameTracker.ViewListener listener;
    
        AddListenerTask(ViewFrameTracker tracker, ViewFrameTracker.ViewListener listener) {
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
                        // The copy serves only as scratch space, since ViewDiffListener refills it
                        // from tracker.views every frame.
                        ArrayList local_views = new ArrayList(tracker.views); //Copy of the current views
                        ActivityTracker.addFrameListener(new ViewDiffListener(tracker, local_views));
                    }
        }
    
    }

    /**
     * Diffs each frame's views against tracker.views, reporting additions first and then removals.
     */
    static final class ViewDiffListener implements FrameListener {
        private ViewFrameTracker tracker;
        private ArrayList snapshot;
    
        ViewDiffListener(ViewFrameTracker tracker, ArrayList snapshot) {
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
}
