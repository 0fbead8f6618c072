package app.social.login;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;

import com.obretor.commuter.R;

/**
 * Base of the app's screens: a toolbar with an up arrow that goes back, a title that may be set
 * before the toolbar exists, a toolbar shadow while content is scrolled, and the no-data view.
 */
public class BaseActivity extends AppCompatActivity {

    private String toolbarTitle = "";

    /** For a toolbar already set as the support action bar. */
    public void setupToolbar(Toolbar toolbar, String title) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setTitle(title);
        }
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    /** Sets the layout's toolbar as the action bar and applies the title stored before. */
    public void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            setupToolbar(toolbar, "");
        }
        applyTitle();
    }

    public void setToolbarTitle(String title) {
        toolbarTitle = title == null ? "" : title;
        applyTitle();
    }

    public void setToolbarSubtitle(String subtitle) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setSubtitle(subtitle);
        }
    }

    /** The toolbar casts a shadow once the content is scrolled away from the top. */
    public void attachScrollView(NestedScrollView scrollView) {
        final View toolbar = findViewById(R.id.toolbar);
        if (scrollView == null || toolbar == null) {
            return;
        }
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener)
                (v, x, y, oldX, oldY) -> ViewCompat.setElevation(toolbar, y > 0 ? 8f : 0f));
    }

    public void closeScreen() {
        finish();
    }

    /** Hides the content and shows the layout's no-data view. */
    public void showNoDataView() {
        View noData = findViewById(R.id.no_data_ll);
        if (noData != null) {
            noData.setVisibility(View.VISIBLE);
        }
        View content = findViewById(R.id.nsv_main);
        if (content != null) {
            content.setVisibility(View.GONE);
        }
    }

    private void applyTitle() {
        TextView titleView = findViewById(R.id.toolbar_title);
        if (titleView != null) {
            titleView.setText(toolbarTitle);
        }
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(titleView != null ? "" : toolbarTitle);
        }
    }
}
