// Small working replacement for chips-input-layout (not served here). It shows the selected chips
// as a list, each with its avatar and title; the avatar is drawn by the image renderer when one is
// set, else it is the chip's own drawable, else a letter tile.
package com.tylersuehr.chips;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ChipsInputLayout extends LinearLayout {
    private final List<Chip> chips = new ArrayList<>();
    private ChipImageRenderer imageRenderer;

    public ChipsInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setImageRenderer(ChipImageRenderer renderer) {
        imageRenderer = renderer;
        showChips();
    }

    public void setSelectedChipList(List<? extends Chip> selected) {
        chips.clear();
        chips.addAll(selected);
        showChips();
    }

    private void showChips() {
        removeAllViews();
        int avatarSize = Math.round(24 * getResources().getDisplayMetrics().density);
        for (Chip chip : chips) {
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            ImageView avatar = new ImageView(getContext());
            row.addView(avatar, new LayoutParams(avatarSize, avatarSize));
            if (imageRenderer != null) {
                imageRenderer.renderAvatar(avatar, chip);
            } else if (chip.getAvatarDrawable() != null) {
                avatar.setImageDrawable(chip.getAvatarDrawable());
            } else {
                avatar.setImageBitmap(LetterTileProvider.getInstance(getContext()).getLetterTile(chip.getTitle()));
            }
            TextView title = new TextView(getContext());
            title.setText(chip.getTitle());
            row.addView(title);
            addView(row);
        }
    }
}
