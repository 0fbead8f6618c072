// Part of the chips-input stand-in (see ChipsInputLayout): draws a chip's avatar.
package com.tylersuehr.chips;

import android.widget.ImageView;

public interface ChipImageRenderer {
    void renderAvatar(ImageView imageView, Chip chip);
}
