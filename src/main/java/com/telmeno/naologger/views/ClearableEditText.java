/*
 * Text field with a tap-to-clear icon, drawn as a compound drawable on the left or right side. The
 * focus and text-change callbacks show the icon only while the field has focus and holds text. A
 * touch released inside the icon's area empties the field and calls the clear listener. The view
 * registers itself as its own touch and focus listener, so listeners set from outside are stored
 * and called after its own handling instead of replacing it.
 */
package com.telmeno.naologger.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.telmeno.storage.StringUtils;

public class ClearableEditText extends AutoCompleteTextView implements
        android.view.View.OnTouchListener,
        android.view.View.OnFocusChangeListener,
        TextChangeWatcher.TextChangeListener {

    /**
     * offset indexes the left, top, right, bottom array from getCompoundDrawables: 0 for left, 2
     * for right.
     */
    public static enum IconSide {
        LEFT(0), RIGHT(2);

        final int offset;

        private IconSide(int offset) {
            this.offset = offset;
        }
    }

    public interface OnClearListener {
        public void onClear();
    }

    private IconSide iconSide = IconSide.RIGHT;

    private Drawable clearIcon;

    private OnClearListener clearListener;

    private OnFocusChangeListener focusListener;

    private OnTouchListener touchListener;

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * The super setters are used so that the overrides below, which only store outside listeners,
     * don't swallow this view's own registration. The icon is picked and sized before it is
     * hidden.
     */
    private void init() {
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
        this.addTextChangedListener(new TextChangeWatcher(this, this));
        updateIconBounds();
        setClearIconVisible(false);
    }

    /**
     * Uses the drawable already on the icon side, for example one set in the layout, as the clear
     * icon, or a system drawable when there is none. setCompoundDrawables needs bounds already
     * set, so they are set to the intrinsic size. The minimum height is raised to fit padding plus
     * icon: top 8, icon 48 and bottom 8 give at least 56.
     */
    private void updateIconBounds() {
        clearIcon = null;
        if (iconSide != null) {
            Drawable[] drawables = getCompoundDrawables();
            clearIcon = drawables[iconSide.offset];
        }

        if (clearIcon == null) {
            clearIcon = getResources().getDrawable(android.R.drawable.presence_offline);
        }
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        int min = getPaddingTop() + clearIcon.getIntrinsicHeight() + getPaddingBottom();
        if (getSuggestedMinimumHeight() < min) {
            setMinimumHeight(min);
        }
    }

    /**
     * Null while the icon is hidden or iconSide is null, so it doubles as the visibility test.
     */
    private Drawable getDisplayedDrawable() {
        Drawable displayedDrawable = null;
        if (iconSide != null) {
            displayedDrawable = getCompoundDrawables()[iconSide.offset];
        }
        return displayedDrawable;
    }

    @Override
    public void onTextChanged(EditText view, String newText) {
        // Only a focused field shows the icon, so text set in code while unfocused leaves it
        // hidden.
        if (isFocused()) {
            setClearIconVisible(!StringUtils.isEmpty(newText));
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Losing focus hides the icon whatever the text.
        setClearIconVisible(hasFocus ? !StringUtils.isEmpty(getText()) : false);
        if (focusListener != null) {
            focusListener.onFocusChange(view, hasFocus);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (getDisplayedDrawable() != null) {
            int x = (int) motionEvent.getX();
            int y = (int) motionEvent.getY();
            // Hit area spans the full height and the icon plus its padding. On the right, width
            // 400, paddingRight 16 and icon 48 give x from 336 to 400.
            int left = (iconSide == IconSide.LEFT ? 0 : getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth());
            int right = (iconSide == IconSide.LEFT ? getPaddingLeft() + clearIcon.getIntrinsicWidth() : getWidth());
            boolean tappedX = x >= left && x <= right && y >= 0 && y <= (getBottom() - getTop());
            // Every action inside the area is consumed, not only ACTION_UP, so down and move
            // events there never reach the outside listener; only the release clears the text.
            if (tappedX) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    setText("");
                    if (clearListener != null) {
                        clearListener.onClear();
                    }
                }
                return true;
            }
        }
        // Touches outside the icon area go to the outside listener, or are left unhandled when
        // there is none.
        if (touchListener != null) {
            return touchListener.onTouch(view, motionEvent);
        } else {
            return false;
        }
    }

    protected void setClearIconVisible(boolean visible) {
        Drawable[] cd = getCompoundDrawables();
        boolean wasVisible = (getDisplayedDrawable() != null);
        // Drawables change only when visibility flips, and the other three sides are kept. super
        // is called so the override below does not rerun updateIconBounds, which with the side set
        // to null would replace clearIcon with the system default.
        if (visible != wasVisible) {
            Drawable x = visible ? clearIcon : null;
            super.setCompoundDrawables((iconSide == IconSide.LEFT ? x : cd[0]), cd[1], (iconSide == IconSide.RIGHT ? x : cd[2]), cd[3]);
        }
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        super.setCompoundDrawables(left, top, right, bottom);
        updateIconBounds();
    }

    /**
     * With a null side, setClearIconVisible puts the icon on neither side, so it is never shown.
     */
    public void setIconLocation(IconSide iconSide) {
        this.iconSide = iconSide;
        updateIconBounds();
    }

    public void setListener(OnClearListener listener) {
        this.clearListener = listener;
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener onFocusChangeListener) {
        this.focusListener = onFocusChangeListener;
    }

    @Override
    public void setOnTouchListener(OnTouchListener onTouchListener) {
        this.touchListener = onTouchListener;
    }

}
