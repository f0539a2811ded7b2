/*
 * Shows trackables as cards in a RecyclerView, while the presenter owns all the data and
 * decisions. The adapter asks the presenter for the count and hands each card's view holder to it
 * for binding through the SettingsView interface. Every button click, checkbox click and comment
 * focus change goes back to the presenter along with the card's position. Filtering is handed to
 * the presenter too. The view holder only maps setter calls onto widgets and keeps no data of its
 * own.
 */
package com.telmeno.naologger.views.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.telmeno.beacon.install.TrackableController;
import com.telmeno.d.contract.BeaconEmulatorView;
import com.telmeno.d.contract.SettingsView;

import java.util.Date;

public class TrackableAdapter extends RecyclerView.Adapter<TrackableAdapter.TrackableViewHolder> implements Filterable {
    /**
     * Receives every count query, bind request and user event; the adapter holds no trackable data
     * itself.
     */
    private final BeaconEmulatorView presenter;

    /**
     * Each SettingsView setter drives one card widget, e.g. setAccuracy fills the accuracy text and
     * setTrackableName fills the name.
     */
    public class TrackableViewHolder extends RecyclerView.ViewHolder implements SettingsView {
        /**
         * Widget references are found once in the constructor, so each bind reuses them instead of
         * searching the card again.
         */
        TextView trackableName;
        TextView trackableZones;
        CardView cardView;
        TextView trackableMac;
        TextView trackableId;
        TextView trackableAccuracy;
        EditText commentEdit;
        ConstraintLayout expandedLayout;
        ImageButton expandButton;
        Button addCommentButton;
        Button locationButton;
        Button attachButton;
        CheckBox showCheckbox;
        TextView updatedAtView;

        public TrackableViewHolder(View view) {
            super(view);
            this.trackableName = (TextView) view.findViewById(R.id.trackable_name);
            this.trackableZones = (TextView) view.findViewById(R.id.trackable_zones);
            this.cardView = (CardView) view.findViewById(R.id.trackable_item_view);
            this.trackableMac = (TextView) view.findViewById(R.id.trackable_mac);
            this.trackableId = (TextView) view.findViewById(R.id.trackable_id);
            this.trackableAccuracy = (TextView) view.findViewById(R.id.trackable_accuracy);
            this.commentEdit = (EditText) view.findViewById(R.id.trackable_comment_edittxt);
            this.expandedLayout = (ConstraintLayout) view.findViewById(R.id.trackable_expanded);
            this.expandButton = (ImageButton) view.findViewById(R.id.trackable_expand_button);
            this.addCommentButton = (Button) view.findViewById(R.id.trackable_add_comment_button);
            // Keeps the comment field focusable so it can be edited and its focus changes reach
            // the presenter through onCommentFocusChanged.
            this.commentEdit.setFocusable(true);
            this.locationButton = (Button) view.findViewById(R.id.trackable_loc_button);
            this.attachButton = (Button) view.findViewById(R.id.trackable_attach_button);
            this.showCheckbox = (CheckBox) view.findViewById(R.id.trackable_show_checkbox);
            this.updatedAtView = (TextView) view.findViewById(R.id.trackable_update_at_txt_view);
        }

        @Override
        public void setAccuracy(String text) {
            this.trackableAccuracy.setText(text);
        }

        @Override
        public void setZones(String text) {
            this.trackableZones.setText(text);
        }

        // "INVISBLE" disables the button instead of setting its text
        @Override
        public void setLocationButtonText(String text) {
            // The match is exact and case-sensitive. On a match the button stays visible and keeps
            // whatever text it had before.
            if (text.equals("INVISBLE")) {
                this.locationButton.setEnabled(false);
            } else {
                this.locationButton.setEnabled(true);
                this.locationButton.setText(text);
            }
        }

        @Override
        public void setShowChecked(boolean checked) {
            this.showCheckbox.setChecked(checked);
        }

        @Override
        public void setLocationActivated(boolean activated) {
            this.locationButton.setActivated(activated);
        }

        @Override
        public void setCardColor(int color) {
            this.cardView.setCardBackgroundColor(color);
        }

        @Override
        public void setComment(String text) {
            this.commentEdit.setText(text);
        }

        @Override
        public void setExpanded(boolean expanded) {
            this.expandedLayout.setEnabled(expanded);
            // A collapsed section takes no space.
            this.expandedLayout.setVisibility(expanded ? View.VISIBLE : View.GONE);
        }

        @Override
        public void setMacAddress(String text) {
            this.trackableMac.setText(text);
        }

        @Override
        public void setTrackableName(String text) {
            this.trackableName.setText(text);
        }

        @Override
        public void setTrackableId(String text) {
            this.trackableId.setText(text);
        }

        @Override
        public void setShowCheckboxVisible(boolean visible) {
            // GONE also removes the checkbox's space from the card.
            this.showCheckbox.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        // Shows the update time given in epoch milliseconds, or the raw text when it is "null"
        @Override
        public void setTimestamp(String text) {
            TextView textView;
            // The check ignores case, so "NULL" is also shown as it is.
            if (text.equalsIgnoreCase("null")) {
                textView = this.updatedAtView;
            } else {
                textView = this.updatedAtView;
                // Any other text must parse as a long count of milliseconds since the epoch, or
                // Long.valueOf throws NumberFormatException. The result is formatted with
                // TrackableController's date format, and " (UTC)" is appended.
                text = TrackableController.dateFormat.format(new Date(Long.valueOf(text).longValue())) + " (UTC)";
            }
            textView.setText(text);
        }

        // "INVISBLE" disables the button instead of setting its text
        @Override
        public void setAttachButtonText(String text) {
            // Uses the same exact, case-sensitive match as the location button; the disabled
            // button keeps its earlier text.
            if (text.equals("INVISBLE")) {
                this.attachButton.setEnabled(false);
            } else {
                this.attachButton.setEnabled(true);
                this.attachButton.setText(text);
            }
        }
    }

    public TrackableAdapter(BeaconEmulatorView beaconEmulatorView) {
        this.presenter = beaconEmulatorView;
    }

    @Override
    public int getItemCount() {
        // The count comes straight from the presenter, so it changes only when the presenter's own
        // data does.
        return this.presenter.getTrackableCount();
    }

    // Filtering is delegated to the presenter, which updates the list itself
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected Filter.FilterResults performFiltering(CharSequence charSequence) {
                // Runs on the Filter's worker thread, so the presenter receives the text off the
                // main thread. Returning null leaves publishResults with nothing to do, so any
                // list change has to come from the presenter.
                TrackableAdapter.this.presenter.setFilterText(charSequence.toString());
                return null;
            }

            @Override
            protected void publishResults(CharSequence charSequence, Filter.FilterResults filterResults) {
            }
        };
    }

    @Override
    public TrackableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The card is inflated with the parent for its layout parameters but not attached, because
        // RecyclerView attaches it itself.
        return new TrackableViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.trackable_card, parent, false));
    }

    @Override
    public void onBindViewHolder(final TrackableViewHolder trackableViewHolder, final int position) {
        // The presenter fills the card by calling the holder's SettingsView setters for this
        // position.
        this.presenter.onBindTrackableRowViewAtPosition(position, trackableViewHolder);
        // Listeners are set again on every bind and replace the ones from the card's previous
        // position. Each click therefore reports the position this card was last bound to.
        trackableViewHolder.locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackableAdapter.this.presenter.onLocationButtonClicked(position);
            }
        });
        trackableViewHolder.addCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The comment text is read when the button is pressed, so the presenter gets
                // whatever the field holds at that moment.
                TrackableAdapter.this.presenter.onCommentsButtonClicked(position, trackableViewHolder.commentEdit.getText().toString());
            }
        });
        trackableViewHolder.attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackableAdapter.this.presenter.onAttachButtonClicked(position);
            }
        });
        trackableViewHolder.expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackableAdapter.this.presenter.onExpandRowButtonClicked(position);
            }
        });
        trackableViewHolder.showCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An OnClickListener fires only on user taps, not on setChecked. The
                // setShowChecked call made during binding therefore does not call back into the
                // presenter.
                TrackableAdapter.this.presenter.onShowUncertaintyChecked(position);
            }
        });
        trackableViewHolder.commentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Fires on both gaining and losing focus; hasFocus tells the presenter which one
                // happened.
                TrackableAdapter.this.presenter.onCommentFocusChanged(position, hasFocus);
            }
        });
    }
}
