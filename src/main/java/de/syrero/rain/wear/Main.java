package de.syrero.rain.wear;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import de.syrero.mutil.MMath;
import de.syrero.rain.R;
import de.syrero.rain.wear.osm.AnimatedMapView;
import de.syrero.rain.wear.osm.Loading;
import de.syrero.rain.wear.util.CloseNotis;
import de.syrero.rain.wear.util.RemotePreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Main extends Activity implements CopyrightSetter, WearConstants {

    /**
     * Allowed zoom steps; only the first and last entries are used, as bounds. Zooming in stops
     * once step + 1 would reach 12, so the buttons reach at most 11, while a stored preference may
     * still hold 12 through getMaxZoom.
     */
    public static final int[] ZOOMS={
            3,4,5,6,7,8,9,10,11,12};

    /**
     * Bundle key under which onSaveInstanceState stores the map center as a double array; onCreate
     * reads it back into previousCenter.
     */
    private static final String SAVE_CENTER= "saveCenter";

    /**
     * Bundle key in loadHandler messages that carries the total for the progress bar; its presence
     * also marks a message as a progress update.
     */
    public static final String KEY_MAX_LOADING= "maxLoading";

    /**
     * Bundle key whose presence in a loadHandler message marks memory exhaustion while loading.
     */
    public static final String KEY_OUT_OF_MEMORY= "outOfMemory";

    /**
     * Boolean intent extra that selects the round layout in onCreate.
     */
    public static final String KEY_ROUND= "round";

    protected static final int sdk=WearUtil.getSdk();

    /**
     * Dialog ids serve both as showDialog ids and as entries in the dialogs queue.
     */
    private static final int DIALOG_LOAD_EXCEPTION=8;

    private static final int DIALOG_OUT_OF_MEMORY=18;

    private static final int DIALOG_COPYRIGHT=235;

    /**
     * Applies fling positions sent from the background scroll thread, so frame and map are touched
     * only on the thread that created this handler. Messages arriving after onPause has cleared
     * map are consumed and ignored.
     */
    Handler scrollerHandler=new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (map == null)
                return true;
            frame.scrollTo(msg.arg1, msg.arg2);
            map.invalidate();
            return true;
        }
    });

    /**
     * Lets center retry on a later pass of the message loop when the target pixel is not yet
     * inside the map's measured size.
     */
    private Handler centerHandler=new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            center(false);
            return true;
        }
    });

    /**
     * Computes fling motion; it is force-finished on touch down and before every zoom so an old
     * fling cannot move the newly scaled map.
     */
    Scroller scroller;

    /**
     * Runs on a new thread per fling, polling the scroller every 10 ms and posting each position
     * to the front of scrollerHandler's queue so it is applied before other pending messages. The
     * loop ends when the fling finishes or the thread is interrupted.
     */
    Runnable scrollerR=new Runnable() {
        @Override
        public void run() {
            while (true) {
                if (!scroller.computeScrollOffset()) {
                    break;
                }
                scrollerHandler.sendMessageAtFrontOfQueue(scrollerHandler.obtainMessage(0,
                        scroller.getCurrX(), scroller.getCurrY()));

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    };

    GestureDetector gestureDetector;

    /**
     * Display density, passed to the map.
     */
    float density;

    /**
     * Display rotation read once in onCreate and passed to each new map.
     */
    int orientation;

    /**
     * Set from the "notification" intent extra and consumed once by init, which passes it to the
     * map as recreate.
     */
    private boolean fromNotification=false;

    /**
     * Keeps the load error dialog from being queued again until the user chooses to retry.
     */
    private boolean loadException=false;

    private SharedPreferences globalPreferences;

    private RemotePreferences remotePreferences;

    /**
     * One editor reused for the "zoomF" and "animate" preferences; apply() writes them
     * asynchronously.
     */
    private SharedPreferences.Editor editor;

    /**
     * Shows currentTime, or is hidden while that is null.
     */
    TextView time=null;

    /**
     * Scroll container whose only child is the map; its scroll offsets are the top-left corner of
     * the visible part of the map, in map pixels.
     */
    FrameLayout frame;

    /**
     * Runs the long-press zoom repeat and also the wake lock timeout.
     */
    Handler zoomHandler=new Handler();

    /**
     * Set by a long press on a zoom button and cleared on touch up or cancel, which stops the
     * repeat at its next run.
     */
    boolean zoomLong_plus, zoomLong_minus;

    /**
     * Zooms one step every 750 ms while a flag is set, stopping once checkZoomButtons has hidden
     * the button at its limit. Example: a long press at step 9 gives 10 at once and 11 after 750
     * ms, at which point zoomIn is hidden (12 < 12 fails), so the next run clears the pressed
     * state and the flag.
     */
    Runnable zoomHandlerR=new Runnable() {
        @Override
        public void run() {
            if (zoomLong_plus) {
                if (zoomInB.getVisibility() == View.GONE){
                    zoomInB.setPressed(false);
                    zoomLong_plus=false;
                } else {
                    onZoom(true);
                    zoomHandler.postDelayed(this, 750);
                }
            } else if (zoomLong_minus) {
                if (zoomOutB.getVisibility() == View.GONE){
                    zoomOutB.setPressed(false);
                    zoomLong_minus=false;
                } else {
                    onZoom(false);
                    zoomHandler.postDelayed(this, 750);
                }
            }
        }
    };

    ImageButton zoomInB, zoomOutB;

    private ImageButton animationB, copyrightB;

    /**
     * Mirrors the "animate" preference and the play/pause icon.
     */
    private boolean animationChecked=true;

    private LinearLayout mapHolder;

    private AnimatedMapView map;

    /**
     * Longitude then latitude, read from preferences; 360 is the default when none is stored,
     * which the range checks in init and center reject.
     */
    private float[] currentLocation=null;

    /**
     * Held as a float but always truncated to an integer step when used.
     */
    private float zoom=8;

    /**
     * Once true, center does nothing more; getCenter also uses it to trust a scroll offset of 0,0.
     */
    private boolean centered=false;

    private Object centeredLock=new Object();

    /**
     * Screen dim lock held while the activity is resumed, for at most 2 minutes.
     */
    PowerManager.WakeLock wakeLock=null;

    Runnable wakeLockRelease=new Runnable() {
        @Override
        public void run() {
        releaseWakeLock();
        }
    };

    Loading loading;

    String locationId=null;

    /**
     * Handles map loading reports. For progress messages msg.what is a delta added to loadingCount
     * and KEY_MAX_LOADING the total, with a total of 0 raised to 1 for the progress bar. Example:
     * count 2 and what = -1 gives 1, loading stays visible; another -1 gives 0, releasing the wake
     * lock and hiding loading. When arg1 reaches arg2 the load error dialog is queued once.
     */
    private Handler loadHandler=new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int actCount=loadingCount.get();

            Bundle bundle=msg.getData();
            if (bundle != null && bundle.containsKey(KEY_MAX_LOADING)) {
                actCount=loadingCount.addAndGet(msg.what);
                int max=bundle.getInt(KEY_MAX_LOADING);
                if (max == 0)
                    max=1;
                loading.setProgress(actCount, max);

                if (msg.arg1 >= msg.arg2 && (!loadException)) {
                    loadException=true;

                    showSingletonDialog(DIALOG_LOAD_EXCEPTION);

                    releaseWakeLock();
                } else if (actCount <= 0) {
                    releaseWakeLock();
                }
            } else if (bundle != null && bundle.containsKey(KEY_OUT_OF_MEMORY)) {
                if (animationChecked) {
                    setAnimationChecked(false);
                    editor.putBoolean("animate", animationChecked);
                    editor.apply();
                    if (map != null)
                        map.pause();
                }
                showSingletonDialog(DIALOG_OUT_OF_MEMORY);
            }

            // Runs for every message, so a message with neither key only refreshes visibility from
            // the current count.
            loading.setVisibility(actCount > 0 ? View.VISIBLE
                    : View.GONE);
            return true;
        }
    });

    /**
     * Applies the scroll computed by onZoom. msg.what carries the step before the zoom, so the
     * offset is applied only when the step changed. In every case the map is made visible again,
     * undoing the INVISIBLE set in onZoom.
     */
    private Handler scrollHandler=new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int x=msg.arg1;
            int y=msg.arg2;

            if (msg.what != zoom) {
                frame.scrollTo(x, y);
                map.invalidate();
            }

            if (map != null) {
                map.setVisibility(View.VISIBLE);
            }

            return true;
        }
    });

    /**
     * Receives the map's time text in msg.obj and shows it in the title.
     */
    private Handler timeHandler=new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            synchronized (currentTimeSync) {
                currentTime=(String) msg.obj;
                refreshTitleFull();
            }
            return true;
        }
    });

    /**
     * Number of loads still pending, changed by loadHandler and reset to 0 in onPause, onResume
     * and init.
     */
    AtomicInteger loadingCount=new AtomicInteger();

    String currentTime=null;

    Object currentTimeSync=new Object();

    String copyrights="";

    Object copyrightsSync=new Object();

    /**
     * Queue of pending dialog ids without duplicates; only the head is shown, and the next one
     * appears when endDialog removes it.
     */
    private List<Integer> dialogs=new ArrayList<>(1);

    /**
     * Center restored from saved state; getPreviousCenter hands it out once and clears it.
     */
    private double[] previousCenter;

    /**
     * Center recorded by setCentered(true).
     */
    double[] center=null;

    private int animationLength;

    /**
     * Id of the dialog being shown, or -1 when none is, so focus changes know whether to show the
     * queue head.
     */
    private int currentDialog=-1;

    /**
     * The update flag is not read; only the location is refreshed.
     */
    private void initFromPreferences(boolean update) {
        initLocation();
    }

    /**
     * Rebuilds the map from scratch: recycles any old one, creates a new one with the current
     * location and preferences, then sets up the radius overlay, zoom buttons, animation and
     * centering. The map must exist before checkZoomButtons, because zoomOut's visibility depends
     * on the map's intrinsic size.
     */
    void init() {
        if (map != null) {
            map.recycle();
            map=null;

            loadingCount.set(0);
        }

        // Copies the float location into the double array the map takes.
        double[] currentLocation=new double[]{
                this.currentLocation[0], this.currentLocation[1]};

        animationLength=globalPreferences.getInt(
                "animationLength", DEFAULT_ANIMATION_INTERVAL);

        boolean recreate=false;

        if (fromNotification) {
            recreate=true;
            fromNotification=false;
        }

        map=createMap(
                currentLocation,
                loadHandler,
                5,
                animationLength,
                globalPreferences.getInt("animationRate",
                        DEFAULT_ANIMATION_RATE),
                density,
                globalPreferences.getBoolean("viewingDirection",
                        true), orientation, zoom,
                globalPreferences.getInt("transparency",
                        35),
                timeHandler, recreate
        );

        // Shows the radius only when enabled and both coordinates lie within ±180, so the default
        // 360 of an unknown location hides it.
        if (globalPreferences.getBoolean("showRadius",
                false)
                && currentLocation[0] <= 180 && currentLocation[1] <= 180 &&
                currentLocation[0] >= -180 && currentLocation[1] >= -180) {
            float actRadius=globalPreferences.getFloat("radiusNew",
                    DEFAULT_RADIUS);
            int sectorFrom=globalPreferences.getInt("sectorFrom",
                    DEFAULT_SECTOR_FROM);
            int sectorTo=globalPreferences.getInt("sectorTo",
                    DEFAULT_SECTOR_TO);
            map.viewRadius(actRadius, 63, sectorFrom,
                    sectorTo);
        } else {
            map.hideRadius();
        }

        checkZoomButtons();

        if (globalPreferences.getBoolean("animate",
                true)) {
            map.start(true);

            setAnimationChecked(true);
        } else {
            setAnimationChecked(false);
        }

        initFromPreferences(true);

        // Without focus, centering waits for onWindowFocusChanged.
        if (hasWindowFocus() && getWindow() != null) {
            center(false);
        }
    }

    /**
     * Both flags are ignored; it always rebuilds through init.
     */
    void guard(boolean showRadius, boolean initIfNeeded) {
        init();
    }

    /**
     * Rereads the stored location and moves the map only when either coordinate differs, returning
     * whether it did. It does nothing while no map exists.
     */
    boolean initLocation() {
        boolean change=false;

        if (map != null) {
            float[] newLocation=queryCurrentLocation();

            if (currentLocation[0] != newLocation[0] ||
                    currentLocation[1] != newLocation[1]) {
                currentLocation[0]=newLocation[0];
                currentLocation[1]=newLocation[1];

                map.setLocation(new double[]{
                        newLocation[0], newLocation[1]});

                change=true;
            }
        }

        return change;
    }

    /**
     * Returns longitude then latitude; a missing value becomes 360, outside every valid range.
     */
    float[] queryCurrentLocation() {
        return new float[]{globalPreferences.getFloat("longitude_actual", 360.0F),
                globalPreferences.getFloat("latitude_actual", 360.0F)};
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An IllegalStateException from the default back handling is swallowed.
     */
    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Sets up views, listeners, saved center and zoom; the map itself is created later by
     * onResume, so code here must not rely on map.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
        } catch (NullPointerException e) {
            // retry once if the first call fails
            super.onCreate(savedInstanceState);
        }

        Intent intent=getIntent();

        locationId=intent.getStringExtra("locationId");

        density=getResources().getDisplayMetrics().density;

        Display disp=getWindowManager().getDefaultDisplay();
        orientation=disp.getOrientation();

        Window window=getWindow();
        window.setBackgroundDrawable(null);

        boolean round=intent != null && intent.getBooleanExtra(KEY_ROUND, false);

        if (round)
            setContentView(R.layout.main_core_round);
        else
            setContentView(R.layout.main_core);

        globalPreferences=WearUtil.getPreferences(this);
        remotePreferences=new RemotePreferences(this, globalPreferences);

        // Same extra check as in onNewIntent; the flag takes effect in the next init.
        fromNotification=(intent.hasExtra("notification") &&
                intent.getBooleanExtra("notification", false));

        editor=globalPreferences.edit();

        time=(TextView) findViewById(R.id.main_time);

        refreshTitle();

        mapHolder=(LinearLayout) findViewById(R.id.mapmapmap);
        zoomInB=(ImageButton) findViewById(R.id.zoomIn);
        zoomOutB=(ImageButton) findViewById(R.id.zoomOut);

        zoomInB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onZoom(true);
            }
        });

        zoomOutB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
        onZoom(false);
            }
        });

        // Both zoom buttons stay hidden until init calls checkZoomButtons.
        zoomInB.setVisibility(View.GONE);
        zoomOutB.setVisibility(View.GONE);

        // Starts the repeating zoom for whichever button was held; returning true consumes the
        // long press so no click follows.
        View.OnLongClickListener onLongClickListener=new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (view == zoomInB) {
                    zoomLong_plus=true;
                    zoomHandler.post(zoomHandlerR);
                } else if (view == zoomOutB) {
                    zoomLong_minus=true;
                    zoomHandler.post(zoomHandlerR);
                }

                return true;
            }
        };

        zoomInB.setOnLongClickListener(onLongClickListener);
        zoomOutB.setOnLongClickListener(onLongClickListener);

        // Returns false so click and long-click handling still run; releasing or cancelling the
        // touch clears both repeat flags.
        View.OnTouchListener onTouchListener=new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_CANCEL ||
                        event.getAction() == MotionEvent.ACTION_UP) {
                    zoomLong_plus=false;
                    zoomLong_minus=false;
                }

                return false;
            }
        };

        zoomInB.setOnTouchListener(onTouchListener);
        zoomOutB.setOnTouchListener(onTouchListener);

        animationB=(ImageButton) findViewById(R.id.animationB);
        // setAnimationChecked enables the button, so it must be disabled after that call; init
        // enables it again.
        setAnimationChecked(false);
        animationB.setEnabled(false);

        animationB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            toggleAnimation();
            }
        });

        // Padding is density truncated to an int, then multiplied: density 1.5 gives 1, so 6 px on
        // three sides and 32 px at the bottom.
        if (Build.MANUFACTURER.equalsIgnoreCase("motorola")) {
            int def=(int) getResources().getDisplayMetrics().density * 6;
            int bottom=(int) getResources().getDisplayMetrics().density * 2 + 30;
            animationB.setPadding(def, def, def, bottom);
        }

        copyrightB=(ImageButton) findViewById(R.id.copyrightB);
        copyrightB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
        showDialog(DIALOG_COPYRIGHT);
            }
        });

        loading=(Loading) findViewById(R.id.loading);

        // Kept until the first center call uses it.
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVE_CENTER)) {
            previousCenter=savedInstanceState.getDoubleArray(SAVE_CENTER);
        }

        currentLocation=queryCurrentLocation();

        // Restores the saved step, clamped only from above to 12.
        zoom=globalPreferences.getFloat("zoomF", zoom);
        if (zoom > getMaxZoom()) {
            zoom=getMaxZoom();
        }

        scroller=new Scroller(this);

        gestureDetector=new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Zooms in around the tapped point, turned into map pixels by adding the scroll
                // offset.
                onZoom(true, frame.getScrollX() + (int) e.getX(), frame.getScrollY() + (int) e.getY());

                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                if (!scroller.isFinished()) {
                    scroller.forceFinished(true);
                }

                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                int maxScrollX=map.getWidth() - frame.getWidth();
                if (maxScrollX < 0)
                    maxScrollX=0;
                int maxScrollY=map.getHeight() - frame.getHeight();
                if (maxScrollY < 0)
                    maxScrollY=0;

                scroller.fling(frame.getScrollX(), frame.getScrollY(),
                        -(int) velocityX, -(int) velocityY,
                        0, maxScrollX, 0, maxScrollY);

                new Thread(scrollerR).start();

                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                int scrollX;
                int scrollY;

                scrollX=MMath.round(distanceX);
                scrollY=MMath.round(distanceY);

                int maxScrollX=map.getWidth() - frame.getWidth();
                if (maxScrollX < 0)
                    maxScrollX=0;
                int maxScrollY=map.getHeight() - frame.getHeight();
                if (maxScrollY < 0)
                    maxScrollY=0;

                int x=frame.getScrollX() + scrollX;
                if (x < 0)
                    x=0;
                else if (x > maxScrollX)
                    x=maxScrollX;

                int y=frame.getScrollY() + scrollY;
                if (y < 0)
                    y=0;
                else if (y > maxScrollY)
                    y=maxScrollY;

                frame.scrollTo(x, y);

                map.invalidate();

                return true;
            }
        });

        // Built in code as a plain scroll container with scrollbars and fading edges off.
        frame=new FrameLayout(this);
        frame.setVerticalFadingEdgeEnabled(false);
        frame.setVerticalScrollBarEnabled(false);
        frame.setFocusable(false);
        frame.setHorizontalFadingEdgeEnabled(false);
        frame.setHorizontalScrollBarEnabled(false);

        // Without a map, touches are not consumed; otherwise every event goes to the gesture
        // detector and is consumed.
        frame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (map == null)
                    return false;

                gestureDetector.onTouchEvent(event);

                return true;
            }
        });

        mapHolder.addView(frame, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_LOAD_EXCEPTION:
                AlertDialog.Builder loadExceptionBuilder=new AlertDialog.Builder(this);
                loadExceptionBuilder.setMessage(R.string.main_loadException).setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which
                            ) {
                                endDialog(DIALOG_LOAD_EXCEPTION);
                                loadException=false;
                                if (map != null) {
                                    map.reset();
                                } else {
                                    init();
                                }
                            }
                        }
                ).setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which
                            ) {
                                endDialog(DIALOG_LOAD_EXCEPTION);
                            }
                        }
                ).setOnDismissListener(
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                endDialog(DIALOG_LOAD_EXCEPTION);
                            }
                        }
                ).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                endDialog(DIALOG_LOAD_EXCEPTION);
                            }
                        }
                ).setIcon(R.drawable.ic_report_problem_white_24dp);
                return loadExceptionBuilder.create();
            case DIALOG_OUT_OF_MEMORY:
                throw new OutOfMemoryError("out of memory");
            case DIALOG_COPYRIGHT:
                AlertDialog.Builder copyrightBuilder=new AlertDialog.Builder(this);
                synchronized (copyrightsSync) {
                    copyrightBuilder.setMessage(copyrights);
                }
                copyrightBuilder.setOnDismissListener(
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                endDialog(DIALOG_COPYRIGHT);
                            }
                        }
                ).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                endDialog(DIALOG_COPYRIGHT);
                            }
                        }
                ).setIcon(R.drawable.ic_info_white_24dp);
                return copyrightBuilder.create();
        }

        return super.onCreateDialog(id);
    }

    /**
     * Closes the remote preferences and recycles any remaining map.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        remotePreferences.close();

        if (map != null) {
            map.recycle();
        }

        map=null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent.hasExtra(locationId)) {
            String id=intent.getStringExtra("locationId");
            if ((id == null && locationId != null) || (id != null && locationId == null) ||
                    (id != null && locationId != null && !id.equals(locationId))) {
            }
        }

        // Only the notification flag is taken over, to be used by init in the next onResume.
        fromNotification=(intent.hasExtra("notification") &&
                intent.getBooleanExtra("notification", false));
    }

    /**
     * The map is recycled on every pause and rebuilt on resume; the pending load count and wake
     * lock go with it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (map != null) {
            map.recycle();
        }

        map=null;
        loadingCount.set(0);

        releaseWakeLock();
    }

    /**
     * Rebuilds the map, then runs CloseNotis for locationId. The lock keeps the screen dim-on and
     * is made non-counted after acquiring, so a single release frees it; a SecurityException
     * leaves it null.
     */
    @Override
    protected void onResume() {
        super.onResume();

        loadingCount.set(0);

        guard(true, true);

        new CloseNotis(this, locationId).executeParallel();

        PowerManager pm=(PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock=pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                Main.class.getName());
        try {
            wakeLock.acquire();
            wakeLock.setReferenceCounted(false);

            //remove automatically after 2 minutes.
            zoomHandler.postDelayed(wakeLockRelease, 120000);
        } catch (SecurityException e) {
            Log.w("RainAlarm", e);
            wakeLock=null;
        }
    }

    /**
     * Saves the visible center, or the still unused restored one when no center can be computed,
     * so a recreated activity reopens at the same spot.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        double[] save=getCenter();
        if (save == null && previousCenter != null) {
            save=previousCenter;
        }

        if (save != null)
            outState.putDoubleArray(SAVE_CENTER, save);

        outState.putBoolean("oldInstance", true);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * zoomIn is shown while step + 1 < 12. zoomOut is shown when the step is above 3 and the map
     * is wider or taller than its holder. Example: at step 3 zoomOut is hidden whatever the map
     * size.
     */
    public void checkZoomButtons() {
        int intStep=(int) zoom;

        zoomInB.setVisibility((intStep + 1 < ZOOMS[ZOOMS.length - 1]) ? View.VISIBLE : View.GONE);

        zoomOutB.setVisibility((intStep > ZOOMS[0] && map != null &&
                (map.getIntrinsicWidth() > mapHolder.getWidth() ||
                        map.getIntrinsicHeight() > mapHolder.getHeight())) ? View.VISIBLE : View.GONE);
    }

    /**
     * Pause icon while animating, play icon otherwise; it also enables the button.
     */
    private void setAnimationChecked(boolean checked) {
        animationB.setEnabled(true);

        if (checked)
            animationB.setImageResource(R.drawable.ic_media_pause_black);
        else
            animationB.setImageResource(R.drawable.ic_media_play_black);

        animationChecked=checked;
    }

    private void refreshTitle() {
        refreshTitleFull();
    }

    private void refreshTitleFull() {
        synchronized (currentTimeSync) {
            if (currentTime != null) {
                time.setVisibility(View.VISIBLE);
                time.setText(currentTime);
            } else {
                time.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Truncates zoom to an integer step, makes the new view the frame's only child and also stores
     * it in map.
     */
    public AnimatedMapView createMap(
            double[] currentLocation,
            Handler loadHandler,
            int loadingMax,
            int animationLength,
            int animationRate,
            float density,
            boolean viewingDirection,
            int orientation,
            float zoom,
            int transparency,
            Handler timeHandler,
            boolean recreate
    ) {
        AnimatedMapView view;

        view=new AnimatedMapView(this, currentLocation,
                loadHandler, loadingMax, animationLength, animationRate, density,
                viewingDirection, orientation,
                (int) zoom,
                transparency, timeHandler, recreate, this);
        map=view;

        frame.removeAllViews();
        frame.addView(view);

        return view;
    }

    public int getMaxZoom() {
        return ZOOMS[ZOOMS.length - 1];
    }

    /**
     * Returns the restored center once; later calls get null.
     */
    public double[] getPreviousCenter() {
        double[] center=previousCenter;
        previousCenter=null;
        return center;
    }

    /**
     * Returns the geographic point at the middle of the visible area, or null without a map or
     * when the offset is still 0,0 and centering has not succeeded. The clip size is limited to
     * the map size, and the offset plus half the clip is clamped. Example: map 1000, holder 320,
     * scrollX 100 gives x 260.
     */
    public double[] getCenter() {
        double[] center=null;

        if (map != null) {

            int x=frame.getScrollX();
            int y=frame.getScrollY();

            if (x != 0 || y != 0 || centered) {
                int mapW=map.getWidth();
                int mapH=map.getHeight();
                int clipW=mapHolder.getWidth();
                int clipH=mapHolder.getHeight();

                if (clipW > mapW)
                    clipW=mapW;
                if (clipH > mapH)
                    clipH=mapH;

                x+=clipW / 2;

                if (x < 0)
                    x=0;
                else if (x > mapW - clipW)
                    x=mapW - clipW;

                y+=clipH / 2;

                if (y < 0)
                    y=0;
                else if (y > mapH - clipH)
                    y=mapH - clipH;

                center=map.convertPixelLocation(
                        new int[]{
                                x, y});
            }
        }

        return center;
    }

    /**
     * Queues the id once; it is shown at once only if it is the sole entry and the window has
     * focus, otherwise endDialog or a focus change shows it later.
     */
    public void showSingletonDialog(int id) {
        synchronized (dialogs) {
            if (!dialogs.contains(id)) {
                dialogs.add(id);
            }

            if (dialogs.size() == 1 && hasWindowFocus()) {
                currentDialog=id;
                showDialog(id);
            }
        }
    }

    /**
     * Same as showSingletonDialog but queues the id at the head.
     */
    void showSingletonDialogFirst(int id) {
        synchronized (dialogs) {
            if (!dialogs.contains(id)) {
                dialogs.add(0, id);
            }

            if (dialogs.size() == 1 && hasWindowFocus()) {
                currentDialog=id;
                showDialog(id);
            }
        }
    }

    public void endDialog(int id) {
        endDialog(id, true);
    }

    /**
     * Errors from removeDialog are ignored. Integer.valueOf makes remove drop the element equal to
     * id rather than the entry at index id. The next queued dialog is shown only when showNext is
     * set and the window has focus.
     */
    void endDialog(int id, boolean showNext) {
        try {
            removeDialog(id);
        } catch (Exception e) {
        }

        synchronized (dialogs) {
            dialogs.remove(Integer.valueOf(id));

            currentDialog=-1;

            if (showNext && dialogs.size() >= 1 && hasWindowFocus()) {
                currentDialog=dialogs.get(0);
                showDialog(currentDialog);
            }
        }
    }

    /**
     * Can be called repeatedly: the lock is released once, and the 2 minute timeout is cancelled
     * every time.
     */
    void releaseWakeLock() {
        if (wakeLock != null) {
            try {
                wakeLock.release();
            } catch (SecurityException e) {
            }

            wakeLock=null;
        }

        zoomHandler.removeCallbacks(wakeLockRelease);
    }

    /**
     * Scrolls so the restored center, or the map's location, sits in the middle of the view.
     * Points outside longitude ±180 or latitude ±85 are skipped. If the point's pixel is outside
     * the map's current size, a retry is posted to centerHandler. Example: px 500, map 1000, clip
     * 320 gives an offset of 340. Centering counts as done only if the frame took the exact
     * offset.
     */
    public void center(boolean ignorePrevious) {
        if (!centered && map != null) {
            double[] loc=map.getLocation();

            double[] center=ignorePrevious ? null : getPreviousCenter();
            if (center == null)
                center=loc;

            if ((center[0] < -180 || center[0] > 180) ||
                    (center[1] < -85 || center[1] > 85)) {
                return;
            }

            int[] pxy=map.calculatePixelLocation(center);
            int px=pxy[0];
            int py=pxy[1];

            int mapW=map.getWidth();
            int mapH=map.getHeight();

            if (px < 0 || px >= mapW ||
                    py < 0 || py >= mapH) {
                setCentered(false);

                centerHandler.sendEmptyMessage(0);
            } else {
                int clipW=mapHolder.getWidth();
                int clipH=mapHolder.getHeight();

                if (clipW > mapW) {
                    clipW=mapW;
                }
                if (clipH > mapH) {
                    clipH=mapH;
                }

                px-=clipW / 2;
                if (px < 0) {
                    px=0;
                } else if (px > mapW - clipW) {
                    px=mapW - clipW;
                }

                py-=clipH / 2;
                if (py < 0) {
                    py=0;
                } else if (py > mapH - clipH) {
                    py=mapH - clipH;
                }

                frame.scrollTo(px, py);
                map.invalidate();

                setCentered(frame.getScrollY() == py && frame.getScrollX() == px);
            }
        }
    }

    /**
     * When set true it also stores the current center in the center field.
     */
    public void setCentered(boolean centered) {
        synchronized (centeredLock) {
            this.centered=centered;

            if (centered) {
                center=getCenter();
            }
        }
    }

    /**
     * Shows the queued dialog that waited for focus, then tries to center again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            synchronized (dialogs) {
                if (currentDialog == -1 && dialogs.size() >= 1) {
                    currentDialog=dialogs.get(0);
                    showDialog(currentDialog);
                }
            }

            center(false);
        }
    }

    @Override
    public void setCopyrights(String copyrights) {
        synchronized (copyrightsSync) {
            this.copyrights=copyrights;
        }
    }

    /**
     * Moves one step within the bounds, or keeps the step at a limit, and zooms around the given
     * map pixel.
     */
    private void onZoom(boolean zoomIn, int scrollX, int scrollY) {
        int intStep=(int) zoom;

        if (zoomIn) {
            if (intStep + 1 < ZOOMS[ZOOMS.length - 1]) {
            intStep+=1;
        }
        } else {
            if (intStep > ZOOMS[0]) {
                intStep-=1;
            }
        }
        onZoom(intStep, scrollX, scrollY);
    }

    /**
     * Zooms around the pixel at the middle of the frame.
     */
    public void onZoom(boolean zoomIn) {
        onZoom(zoomIn, frame.getScrollX() + frame.getWidth() / 2, frame.getScrollY() + frame.getHeight() / 2);
    }

    /**
     * Scales the focus point by 2 to the power of the step change, then subtracts half the holder
     * size to get the new offset, floored at 0. Example: step 8 to 9 with point 400,300 gives
     * 800,600, and with a 320 px holder the offset is 640,440. The map stays hidden until
     * scrollHandler applies that offset, and the step is saved as "zoomF".
     */
    private void onZoom(int intStep, int scrollX, int scrollY) {
        if (!scroller.isFinished()) {
            scroller.forceFinished(true);
        }

        int zoomOld=(int) zoom;

        double factorOld=Math.pow(2., intStep - zoomOld);

        scrollX=MMath.round(scrollX * factorOld);
        scrollY=MMath.round(scrollY * factorOld);

        setZoom(intStep);
        if (map != null) {
            map.setVisibility(View.INVISIBLE);
            map.setZoom(intStep);
        }

        scrollX-=mapHolder.getWidth() / 2;
        if (scrollX < 0)
            scrollX=0;
        scrollY-=mapHolder.getHeight() / 2;
        if (scrollY < 0)
            scrollY=0;

        scrollHandler.sendMessage(scrollHandler.obtainMessage(zoomOld, scrollX, scrollY));

        checkZoomButtons();

        editor.putFloat("zoomF", intStep);
        editor.apply();
    }

    /**
     * Clamps only from above, to 12.
     */
    public void setZoom(float zoom) {
        this.zoom=zoom;
        if (zoom > getMaxZoom()) {
            this.zoom=getMaxZoom();
        }
    }

    boolean hasDialog() {
        synchronized (dialogs) {
            return dialogs.size() > 0;
        }
    }

    /**
     * Without a map it only shows the stopped state. Otherwise it flips the state, saves it and
     * starts or pauses the map, starting with false here where init passes true.
     */
    void toggleAnimation() {
        if (map == null) {
            setAnimationChecked(false);
            return;
        }

        setAnimationChecked(!animationChecked);

        editor.putBoolean("animate", animationChecked);
        editor.apply();

        if (animationChecked) {
            map.start(false);
        } else {
            map.pause();
        }
    }
}
