// Part of the chips-input stand-in (see ChipsInputLayout): draws a chip's avatar (ChipImageRenderer).
package com.tylersuehr.chips;

import android.widget.ImageView;

public interface d_2 {
    void a(ImageView imageView, a_2 chip);
}
