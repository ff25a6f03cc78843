/*
 * Shows the current location's alarms in a dialog where they can be dragged up and down to set
 * their priority order. The location id is read from the hosting activity's intent, so it matches
 * the list screen that opens the dialog. Dragging only reorders an in-memory list shared by the
 * adapter and the touch callback, so nothing is written while the user drags. When the dialog is
 * dismissed after OK, every alarm is removed from the store and saved again with ids 1..n in the
 * new order, and then the listener is notified. Cancelling or dismissing without a button discards
 * the order.
 */
package de.syrero.rain.core.config;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import de.syrero.rain.core.AppResources.DrawableRes;
import de.syrero.rain.core.AppResources.Layout;
import de.syrero.rain.core.AppResources.Strings;
import de.syrero.rain.core.AppResources.ViewIds;
import de.syrero.rain.core.RainConstants;
import de.syrero.rain.core.util.AlarmPrefs;
import de.syrero.rain.core.util.AlarmPrefs.AlarmData;

/**
 * Dialog to reorder alarms by priority.
 */
public class WeekdayConfig extends DialogFragment implements DialogInterface.OnClickListener, RainConstants {
    /**
     * Needed by each view holder so a touch can start a drag on that row.
     */
    ItemTouchHelper touchHelper;

    RecyclerView recyclerView;

    String locationId = null;

    AlarmPrefs alarmStore;

    /**
     * Working copy in display order; moveItem changes it in place, and onDismiss writes it back.
     */
    List<AlarmData> alarms;

    /**
     * Records the last pressed button. It starts as the negative button, so a dismissal without
     * any button press counts as a cancel.
     */
    int pressedButton = DialogInterface.BUTTON2;

    /**
     * Set by the opener; when null, a reordering is still stored but nobody is notified.
     */
    OnAlarmsReorderedListener listener;

    /**
     * Builds the dialog body and loads the alarms into the mutable list that the adapter and drag
     * callback share.
     */
    public View createContentView(LayoutInflater layoutInflater) {
        View view = layoutInflater.inflate(Layout.recycler, null);
        recyclerView = (RecyclerView) view.findViewById(ViewIds.recycler);

        Intent intent = getActivity().getIntent();
        if (intent.hasExtra("locationId")) {
            locationId = intent.getStringExtra("locationId");
        }

        alarmStore = new AlarmPrefs(getActivity(), locationId);

        alarms = new ArrayList<>();
        for (AlarmData alarm : alarmStore.getAlarms()) {
            alarms.add(alarm);
        }
        ReorderAdapter adapter = new ReorderAdapter();

        // Rows have a fixed layout and count while the dialog is open, so item moves do not resize
        // the list.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));


        ItemMoveCallback callback = new ItemMoveCallback(adapter);
        touchHelper = new ItemTouchHelper(callback);
        // Attaching the helper gives the callback below control of drag moves within this list.
        touchHelper.attachToRecyclerView(recyclerView);

        return view;
    }

    public void setListener(OnAlarmsReorderedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int button) {
        // Only remembered here; the decision to save is made in onDismiss, which runs for every
        // way of closing.
        this.pressedButton = button;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();

        // Reset each time the dialog is built, so a pressed button left from an earlier display
        // cannot trigger a save.
        pressedButton = DialogInterface.BUTTON2;

        AlertDialog.Builder adb = new AlertDialog.Builder(context)
                .setTitle(Strings.config_alarms_priority)
                .setIcon(DrawableRes.ic_format_list_numbered_white_24dp)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, this);

        adb.setView(createContentView((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)));
        return adb.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // BUTTON1 is the positive (OK) button set up in onCreateDialog.
        boolean positive = pressedButton == DialogInterface.BUTTON1;

        if (positive) {
            // All alarms are removed by their old ids before any is saved, so a later removal can
            // never delete an alarm already saved under a reused id such as 1.
            for (AlarmData alarm : alarms) {
                alarmStore.removeAlarm(alarm.id);
            }

            // store the alarms again with ids following the new order
            for (int i = 0; i < alarms.size(); ) {
                AlarmData alarm = alarms.get(i);
                // Pre-increment gives ids 1..n in list order, e.g. alarms with old ids 4, 1, 7 in
                // that order are saved as 1, 2, 3.
                alarm.id = ++i;
                alarmStore.save(alarm, false);
            }

            if (listener != null) listener.onAlarmsReordered();
        }
    }

    /**
     * Implemented by the alarm list fragment to rebuild its screen after a saved reordering.
     */
    public interface OnAlarmsReorderedListener {
        void onAlarmsReordered();
    }

    public class ReorderViewHolder extends RecyclerView.ViewHolder {
        public final TextView textView;
        public final ImageView handleView;

        public ReorderViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(ViewIds.text);
            handleView = (ImageView) itemView.findViewById(ViewIds.handle);

            // A press anywhere on the row starts the drag right away, so no long press is needed;
            // consuming ACTION_DOWN keeps later events of that gesture on this view.
            itemView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        touchHelper.startDrag(ReorderViewHolder.this);
                        return true;
                    }
                    return false;
                }

            });
        }

        /**
         * Called while a row is being dragged; clearView undoes it when the drag ends.
         */
        public void highlight() {
            itemView.setBackgroundColor(Color.GRAY);
        }

        public void unhighlight() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public class ReorderAdapter extends RecyclerView.Adapter {
        public ReorderViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(Layout.recycler_item, parent, false);
            return new ReorderViewHolder(itemView);
        }

        /**
         * Moves one alarm by repeated adjacent swaps, shifting the rows between by one place:
         * moving 0 to 2 in [A,B,C] gives [B,A,C] then [B,C,A].
         */
        public void moveItem(int fromPosition, int toPosition) {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(alarms, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(alarms, i, i - 1);
                }
            }

            // Tells the RecyclerView about a single move so it animates the row instead of
            // rebinding the whole list.
            notifyItemMoved(fromPosition, toPosition);
        }

        public void bindItem(ReorderViewHolder holder, int position) {
            // Unnamed alarms fall back to the same placeholder name as on the list screen.
            String name = alarms.get(position).name;
            if (name == null || name.trim().isEmpty()) {
                name = getString(Strings.config_location_noname);
            }
            holder.textView.setText(name);
        }

        @Override
        public int getItemCount() {
            return alarms.size();
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            bindItem((ReorderViewHolder) viewHolder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createItemViewHolder(viewGroup, viewType);
        }
    }

    public class ItemMoveCallback extends ItemTouchHelper.Callback {

        private final ReorderAdapter adapter;

        public ItemMoveCallback(ReorderAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void clearView(RecyclerView recyclerView,
                              RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);

            // Restores the opacity changed in onChildDraw and drops the drag highlight once the
            // item is released.
            viewHolder.itemView.setAlpha(1.0f);
            if (viewHolder instanceof ReorderViewHolder) {
                ((ReorderViewHolder) viewHolder).unhighlight();
            }
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder) {
            // Only vertical drags are allowed and no swipe direction is given, so rows cannot be
            // swiped away.
            return makeMovementFlags(ItemTouchHelper.DOWN | ItemTouchHelper.UP, 0);
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                int actionState, boolean isCurrentlyActive) {

            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

                // Fades with horizontal offset: dragged half the row width, alpha becomes 0.5.
                float alpha = 1 - Math.abs(dX) / viewHolder.itemView.getWidth();
                viewHolder.itemView.setAlpha(alpha);
                viewHolder.itemView.setTranslationX(dX);

            } else {
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY,
                        actionState, isCurrentlyActive);
            }
        }

        @Override
        public boolean onMove(RecyclerView recyclerView,
                              RecyclerView.ViewHolder source,
                              RecyclerView.ViewHolder target) {
            // Moves are allowed only between rows of the same view type; this adapter does not
            // override the type, so every row shares one.
            if (source.getItemViewType() != target.getItemViewType()) {
                return false;
            }

            // Each step of the drag reports adjacent positions, which moveItem applies to the list
            // as it goes.
            adapter.moveItem(source.getAdapterPosition(), target.getAdapterPosition());

            return true;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // Highlights the row that becomes active; the idle state after release is left to
            // clearView.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ReorderViewHolder) {
                ((ReorderViewHolder) viewHolder).highlight();
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }
    }
}
