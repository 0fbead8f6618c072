package app.places;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.tylersuehr.chips.a_2;
import com.tylersuehr.chips.d_2;
import com.tylersuehr.chips.n_2;

public class ChipImageLoader implements d_2 {
    @Override
    public void a(ImageView imageView, a_2 chip) {
        // With a value from chip.d(), Glide loads it into the view; otherwise n_2 builds a bitmap
        // from chip.g().
        if (chip.d() != null) {
            Glide.with(imageView.getContext())
                    .load(chip.d())
                    .into(imageView);
        } else {
            imageView.setImageBitmap(n_2.b(imageView.getContext())
                    .c(chip.g()));
        }
    }
}
