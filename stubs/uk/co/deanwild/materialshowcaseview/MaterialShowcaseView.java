// Small working replacement for MaterialShowcaseView (not served here). It lays a mask of the
// given colour over the activity, cuts the given shape out of it around the target view, and shows
// the content text and a dismiss text that hides it. A showcase with a singleUse id is shown only
// once per install.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.deanwild.materialshowcaseview.shape.Shape;
import uk.co.deanwild.materialshowcaseview.target.Target;

public class MaterialShowcaseView extends FrameLayout {
    private static final String PREFS = "material_showcaseview_prefs";

    private final Paint erase = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextView contentView;
    private final TextView dismissView;
    private View target;
    private Shape shape;
    private int maskColour;

    public MaterialShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        erase.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        contentView = new TextView(context);
        dismissView = new TextView(context);
        texts.addView(contentView);
        texts.addView(dismissView);
        addView(texts, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        dismissView.setOnClickListener(v -> hide());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no setMaskColour call this is 0, a transparent mask, unlike the real view's dark
        // default.
        canvas.drawColor(maskColour);
        if (target != null && shape != null) {
            int[] inWindow = new int[2];
            int[] self = new int[2];
            target.getLocationInWindow(inWindow);
            getLocationInWindow(self);
            int x = inWindow[0] - self[0] + target.getWidth() / 2;
            int y = inWindow[1] - self[1] + target.getHeight() / 2;
            shape.draw(canvas, erase, x, y, Math.max(target.getWidth(), target.getHeight()) / 2);
        }
    }

    /**
     * The view is removed at once, while the real view fades out first unless fading is turned
     * off.
     */
    public void hide() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    public static class Builder {
        private final Activity activity;
        private final MaterialShowcaseView view;
        private int delay;
        private String singleUseId;

        public Builder(Activity activity) {
            this.activity = activity;
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setDismissText(String dismissText) {
            view.dismissView.setText(dismissText);
            return this;
        }

        public Builder setDismissStyle(Typeface dismissStyle) {
            view.dismissView.setTypeface(dismissStyle);
            return this;
        }

        public Builder setShape(Shape shape) {
            view.shape = shape;
            return this;
        }

        public Builder setMaskColour(int maskColour) {
            view.maskColour = maskColour;
            return this;
        }

        public Builder setContentText(String contentText) {
            view.contentView.setText(contentText);
            return this;
        }

        public Builder setDelay(int delayMillis) {
            delay = delayMillis;
            return this;
        }

        public Builder singleUse(String showcaseId) {
            singleUseId = showcaseId;
            return this;
        }

        public MaterialShowcaseView show() {
            if (singleUseId != null) {
                SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                if (prefs.getBoolean(singleUseId, false)) {
                    return view;
                }
                prefs.edit().putBoolean(singleUseId, true).apply();
            }
            if (view.shape != null) {
                view.shape.updateTarget(new Target(view.target));
            }
            final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            // The view appears with no fade-in, unlike the real showcase.
            decor.postDelayed(() -> decor.addView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)), delay);
            return view;
        }
    }
}
