package app.places;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.tylersuehr.chips.Chip;
import com.tylersuehr.chips.ChipImageRenderer;
import com.tylersuehr.chips.LetterTileProvider;

public class ChipImageLoader implements ChipImageRenderer {
    @Override
    public void renderAvatar(ImageView imageView, Chip chip) {
        // With an avatar URI, Glide loads it into the view; otherwise a letter tile is built from
        // the title.
        if (chip.getAvatarUri() != null) {
            Glide.with(imageView.getContext())
                    .load(chip.getAvatarUri())
                    .into(imageView);
        } else {
            imageView.setImageBitmap(LetterTileProvider.getInstance(imageView.getContext())
                    .getLetterTile(chip.getTitle()));
        }
    }
}
