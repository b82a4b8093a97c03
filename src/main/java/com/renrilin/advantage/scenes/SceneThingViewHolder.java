/*
 * Shows one thing inside the scene editor: a name over a dim-level background, two press-style
 * buttons for the target value, and a checkbox that includes or excludes it from the scene.
 * bindPosition records which scene item the row holds, refreshItem looks that item up by id and
 * draws it through bindItem, and onClick edits the item at the adapter position and redraws. Every
 * store read and change runs under the MasterStore class lock. Types 19 and 20 get a stop toggle
 * and step the dim percent; other types set values 0 or 100.
 */
package com.renrilin.advantage.scenes;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import com.renrilin.advantage.AutoScaleTextView3;
import com.renrilin.advantage.lights.LightViewHolder;
import com.renrilin.advantage.model.SceneItem;
import com.renrilin.advantage.model.ThingData;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.things.ThingController;
import com.renrilin.advantage.things.ViewThingBackground;
import com.renrilin.advantage.zone10.R;

class SceneThingViewHolder extends LightViewHolder {

    private static final String TAG = SceneThingViewHolder.class.getSimpleName();
    final private ViewThingBackground nameBackground;
    final private View backgroundImage;
    final private Button leftButton;
    final private Button rightButton;
    final private ImageView downImage;
    final private ImageView upImage;
    final private Button stopButton;
    final private ImageView plusImage;
    final private ImageView minusImage;
    final private Button downOffCloseButton;
    final private Button upOnOpenButton;
    final private AutoScaleTextView3 nameText;
    private View dummyBackground;
    /**
     * Last name written to nameText, compared so the text is only reset when the name changes.
     */
    private String currentName;
    /**
     * Empty until a bind finds an item; refreshItem looks the item up by it.
     */
    public String itemId = "";
    private CheckBox checkbox;
    /**
     * Type whose layout is shown; bindItem reruns updateVisibility when the item's type differs.
     */
    private int thingType;


    /**
     * The checkbox starts checked; the name, the two overlay buttons and the checkbox send clicks
     * here, while the stop button is wired in updateVisibility.
     */
    SceneThingViewHolder(final View itemView, int thingType) {
        super(itemView);

        this.thingType = thingType;
        nameBackground = itemView.findViewById(R.id.thing_name_background);
        dummyBackground = itemView.findViewById(R.id.dummy_background);
        leftButton = itemView.findViewById(R.id.thing_left_button);
        rightButton = itemView.findViewById(R.id.thing_right_button);
        downImage = itemView.findViewById(R.id.thing_down_image);
        upImage = itemView.findViewById(R.id.thing_up_image);
        nameText = itemView.findViewById(R.id.thing_name);
        nameText.setOnClickListener(this);
        downOffCloseButton = itemView.findViewById(R.id.thing_down_off_close);
        downOffCloseButton.setOnClickListener(this);
        upOnOpenButton = itemView.findViewById(R.id.thing_up_on_open);
        upOnOpenButton.setOnClickListener(this);
        minusImage = itemView.findViewById(R.id.thing_minus_image);
        plusImage = itemView.findViewById(R.id.thing_plus_image);
        stopButton = itemView.findViewById(R.id.thing_stop);
        backgroundImage = itemView.findViewById(R.id.background_image);
        checkbox = itemView.findViewById(R.id.item_checkbox_image);
        checkbox.setChecked(true);
        checkbox.setOnClickListener(this);
        updateVisibility(thingType);
    }

    /**
     * Steps the shown level by 10 per modifier, clamped to 10..100: 15 minus one step gives 5,
     * raised to 10; 95 plus one gives 100. Nothing happens if the level stays put or the item has
     * no thing data; otherwise the background shows the new level unanimated, lit when the thing
     * value equals 100, and the item keeps it as dimPercent.
     */
    private void adjustDimPercent(Context ctx, MasterStore ms, SceneItem item, int modifier){
        int before = nameBackground.getStoredValue();
        int after = Math.max(10,before + (modifier * 10));
        after = (Math.min(100, after));
        ThingData tData = item.getItemAsDataThing();
        if (tData != null && before != after) {
            if (tData.value.equals(100)) {
                nameBackground.setTarget(true, after, false);
            } else {
                nameBackground.setTarget(false, after, false);
            }
            item.dimPercent = after;
        }
    }

    private void setButtonsEnabled(boolean buttonsState) {
        downOffCloseButton.setEnabled(buttonsState);
        downOffCloseButton.setClickable(buttonsState);
        upOnOpenButton.setEnabled(buttonsState);
        upOnOpenButton.setClickable(buttonsState);
    }

    /**
     * Excluded items fade to 0.3 with the name background hidden at 0, and the two overlay buttons
     * stop taking clicks until the item is included again.
     */
    private void setItemAlpha(boolean enabled ) {
        if (enabled) {
            backgroundImage.setAlpha(1.0f);
            nameText.setAlpha(1.0f);
            leftButton.setAlpha(1.0f);
            downImage.setAlpha(1.0f);
            rightButton.setAlpha(1.0f);
            upImage.setAlpha(1.0f);
            minusImage.setAlpha(1.0f);
            plusImage.setAlpha(1.0f);
            nameBackground.setAlpha(1.0f);
            dummyBackground.setAlpha(1.0f);
        } else {
            backgroundImage.setAlpha(0.3f);
            nameText.setAlpha(0.3f);
            leftButton.setAlpha(0.3f);
            downImage.setAlpha(0.3f);
            rightButton.setAlpha(0.3f);
            upImage.setAlpha(0.3f);
            minusImage.setAlpha(0.3f);
            plusImage.setAlpha(0.3f);
            nameBackground.setAlpha(0.0f);
            dummyBackground.setAlpha(0.3f);
        }
        setButtonsEnabled(enabled);
    }

    /**
     * A null Resources skips all styling. Types 11 and 16 also swap the label between CLOSED and
     * CLOSE, each with its own text size.
     */
    private void setLeftButtonStyle(boolean pressed) {
        Resources res = leftButton.getResources();
        if (res == null) return;
        if (pressed) {
            leftButton.setBackgroundResource(R.drawable.round_purple_button_pressed_no_padding);
            leftButton.setTextColor(ResourcesCompat.getColor(res, R.color.white, null));
            downImage.setImageResource(R.drawable.arrow_down_white);
            if (this.thingType == 11 || this.thingType == 16) {
                leftButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,res.getDimension(R.dimen.thing_button_text_size_for_closed_string_in_edit_scene));
                leftButton.setText("CLOSED");
            }
        } else {
            leftButton.setBackgroundResource(R.drawable.round_button_normal_no_padding);
            leftButton.setTextColor(ResourcesCompat.getColor(res, R.color.darkgrey, null));
            downImage.setImageResource(R.drawable.arrow_down_dark_grey);
            if (this.thingType == 11 || this.thingType == 16) {
                leftButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.thing_button_text_size_in_edit_scene));
                leftButton.setText("CLOSE");
            }
        }
    }


    /**
     * Only 19 and 20 show the stop button and route its clicks here. Types 8 and 9 show arrows, 10
     * and 11 text labels, 19 minus and plus images; any other type leaves the arrows and images as
     * they were.
     */
    private void updateVisibility(int type) {
        if (type == 19 || type == 20){
            stopButton.setOnClickListener(this);
            stopButton.setVisibility(View.VISIBLE);
        } else {
            stopButton.setOnClickListener(null);
            stopButton.setVisibility(View.GONE);
        }

        if (type == 8 || type == 9){
            // up and down arrows
            downImage.setVisibility(View.VISIBLE);
            upImage.setVisibility(View.VISIBLE);
            leftButton.setText("");
            rightButton.setText("");
            minusImage.setVisibility(View.INVISIBLE);
            plusImage.setVisibility(View.INVISIBLE);

        } else if (type == 11) {
            // close / open
            downImage.setVisibility(View.INVISIBLE);
            upImage.setVisibility(View.INVISIBLE);
            rightButton.setText("OPEN");
            minusImage.setVisibility(View.INVISIBLE);
            plusImage.setVisibility(View.INVISIBLE);

        } else if (type == 10) {
            // off / on
            downImage.setVisibility(View.INVISIBLE);
            upImage.setVisibility(View.INVISIBLE);
            leftButton.setText("OFF");
            rightButton.setText("ON");
            minusImage.setVisibility(View.INVISIBLE);
            plusImage.setVisibility(View.INVISIBLE);

        } else if (type == 19){
            // minus and plus
            downImage.setVisibility(View.INVISIBLE);
            upImage.setVisibility(View.INVISIBLE);
            leftButton.setText("");
            rightButton.setText("");
            minusImage.setVisibility(View.VISIBLE);
            plusImage.setVisibility(View.VISIBLE);
        }
    }

    void refreshItem() {
        // Looks the item up by itemId in the scene being edited and redraws with animation; an
        // unknown id does nothing.
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            SceneItem item = store.stores.sceneStore.getItemForSceneEdit(itemId);
            if (item == null) return;
            itemId = item.id;
            bindItem(item, true);
        }
    }


    /**
     * Only records the id of the item at this position; the views are drawn when refreshItem later
     * runs with it.
     */
    @Override
    public void bindPosition(int position) {
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            SceneItem item = store.stores.sceneStore.getItemAtPositionForSceneEdit(position);
            if (item != null) {
                itemId = item.id;
            }
        }

        Log.d(TAG, "onBind " + itemId);
    }


    void release() {
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, "onClick");
        synchronized (MasterStore.class) {
            MasterStore ms = MasterStore.getInstance();
            // The item comes from the current adapter position, not from itemId.
            SceneItem item = ms.stores.sceneStore.getItemAtPositionForSceneEdit(getAdapterPosition());
            if (item == null) {
                Log.d(TAG, "Warning clicking null thing");
                return;
            }

            switch (v.getId()) {
                case R.id.thing_stop:
                    // With the checkbox on, toggles between 100 and 0, so any value other than
                    // 100, such as 40, becomes 100; with it off nothing changes.
                    if (this.thingType == 19 || this.thingType == 20) {
                        if (checkbox.isChecked()){
                            if (item.value.equals(100)) {
                                item.value = 0;
                            } else {
                                item.value = 100;
                            }
                        } else {
                            break;
                        }

                        bindItem(item, false);
                    }
                    // else do nothing

                    break;

                case R.id.thing_down_off_close:
                    // For 19 and 20 this button lowers the dim level one step and returns before
                    // any value is set.
                    if (this.thingType == 19 || this.thingType == 20) {
                        adjustDimPercent(v.getContext(), ms, item, -1);
                        return;
                    }

                    // Other types set 0 through the controller, show the left button pressed, and
                    // re-include an unchecked item, updating its group's inclusion.
                    ThingController.getInstance().setThingValue(v.getContext(), ms, item, 0, false, false);
                    setLeftButtonStyle(true);
                    setRightButtonStyle(false);
                    // if close and unchecked, then check it
                    if (!checkbox.isChecked()){
                        checkbox.setChecked(true);
                        setItemAlpha(true);
                        item.enableInScene = Boolean.valueOf(true);
                        ms.stores.sceneStore.checkAndUpdateGroupIncludedStateInEditSceneForAnItem(item);
                    }
                    break;
                case R.id.thing_up_on_open:
                    // Mirrors the left button: 19 and 20 raise the dim level, others set 100 and
                    // show the right button pressed.
                    if (this.thingType == 19 || this.thingType == 20){
                        adjustDimPercent(v.getContext(), ms, item, 1);
                        return;
                    }
                    ThingController.getInstance().setThingValue(v.getContext(), ms, item, 100, false, false);
                    setLeftButtonStyle(false);
                    setRightButtonStyle(true);
                    // if open and unchecked, then check it
                    if (!checkbox.isChecked()){
                        checkbox.setChecked(true);
                        setItemAlpha(true);
                        item.enableInScene = Boolean.valueOf(true);
                        ms.stores.sceneStore.checkAndUpdateGroupIncludedStateInEditSceneForAnItem(item);
                    }
                    break;
                case R.id.item_checkbox_image:
                    // CheckBox has toggled itself before onClick runs, so isChecked is already the
                    // new state that gets stored, group-checked and redrawn.
                    setItemAlpha(checkbox.isChecked());
                    item.enableInScene = Boolean.valueOf(checkbox.isChecked());
                    ms.stores.sceneStore.checkAndUpdateGroupIncludedStateInEditSceneForAnItem(item);
                    bindItem(item, false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws name, layout, button states, dim level and inclusion; animate only affects the dim
     * background of an included type 19 or 20 item.
     */
    @SuppressWarnings("ResourceType")
    private void bindItem(SceneItem item, boolean animate) {
        if (item == null){
            Log.d(TAG, "Warning no data for this thing!");
            return;
        }
        Log.d(TAG, "Updating thing " + itemId+ " " + item.getItemValue() + " " + item.value);


        if (!item.name.equals(currentName)) {
            currentName = item.name;
            nameText.setText(currentName);
        }

        // Names longer than 7 characters align left, others center; on the two listed models in
        // landscape the limit is 9, so an 8-character name stays centered there.
        int threashold = 7;

        if (Build.MODEL.equals("PIC10GS8") || Build.MODEL.equals("TAB-PIC10H")) {
            int orientation = nameText.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                threashold = 9;
            }
        }
        if (currentName.length() > threashold){
            nameText.setGravity(Gravity.LEFT);
        } else {
            nameText.setGravity(Gravity.CENTER);
        }

        if (this.thingType != item.type){
            this.thingType = item.type;
            updateVisibility(item.type);
        }

        Boolean inScene = item.enableInScene;
        // A null inclusion flag stops here, leaving buttons, checkbox and alpha as they were.
        if (inScene == null) return;

        if (inScene) {
            // With a null value both buttons keep their last style.
            if (item.value != null ) {

                // Types 19 and 20 show neither button pressed and draw the dim level, lit when the
                // value is 100.
                if (this.thingType == 19 || this.thingType == 20) {
                    // not close or open
                    setLeftButtonStyle(false);
                    setRightButtonStyle(false);
                    Integer val = item.value;
                    if (val != null && item.dimPercent != null) {
                        nameBackground.setTarget(item.value == 100, (int) item.dimPercent, animate);
                    }

                } else if (item.value == 0) {
                    setLeftButtonStyle(true);
                    setRightButtonStyle(false);

                } else if (item.value == 100) {
                    setLeftButtonStyle(false);
                    setRightButtonStyle(true);

                } else {
                    // any other value is shown and stored as open
                    setRightButtonStyle(true);
                    setLeftButtonStyle(false);
                    item.value = 100;
                }

            }

        } else {

            // Excluded items show both buttons released; 19 and 20 still draw their dim level
            // without animation.
            if ((this.thingType == 19 || this.thingType == 20) && item.dimPercent != null && item.value != null){
                // reflect the value in the name button
                nameBackground.setTarget(item.value == 100, (int)item.dimPercent, false);
            }
            // neither
            setLeftButtonStyle(false);
            setRightButtonStyle(false);
        }

        // Any bind that gets this far ends with the checkbox and fading following the item's flag.
        checkbox.setChecked(item.enableInScene);
        setItemAlpha(checkbox.isChecked());

    }


    private void setRightButtonStyle(boolean pressed) {
        // Resources are read from leftButton; a null result skips styling. Pressed means purple
        // background, white text and white up arrow.
        Resources res = leftButton.getResources();
        if (res == null) return;
        if (pressed) {
            rightButton.setBackgroundResource(R.drawable.round_purple_button_pressed_no_padding);
            rightButton.setTextColor(ResourcesCompat.getColor(res, R.color.white, null));
            upImage.setImageResource(R.drawable.arrow_up_white);
        } else {
            rightButton.setBackgroundResource(R.drawable.round_button_normal_no_padding);
            rightButton.setTextColor(ResourcesCompat.getColor(res, R.color.darkgrey, null));
            upImage.setImageResource(R.drawable.arrow_up_dark_grey);
        }
    }

}
